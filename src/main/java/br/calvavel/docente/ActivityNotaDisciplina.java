/*
 * Fetches the teacher's subject list from the remote service under the current session, decrypts
 * it and shows it in a list whose rows open the grades screen for the tapped subject. Carregar
 * runs the request on an AsyncTask. Its doInBackground fills items and sets statusProcesso, then
 * onPostExecute hands over to MontarLista on the UI thread, which either reports the error status
 * or binds the adapter. onCreate must assign progressBar and activity before calling Carregar,
 * because the task uses both. Results coming back from the grades screen with "NOTA" or
 * "AUTHENTICATION" are passed on through Utils.returnTo.
 */
package br.calvavel.docente;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityNotaDisciplina extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    ProgressBar progressBar;
    ListView listView;
    /**
     * Written on the background thread and read by MontarLista only after onPostExecute, so the
     * two never use it at the same time.
     */
    List<ItemNotaDisciplina> items = new ArrayList<>();
    /**
     * Every path through doInBackground assigns this, including the catch. The value 0 means
     * success with at least one row.
     */
    int statusProcesso;
    /**
     * Kept so the anonymous AsyncTask and onActivityResult can reach this screen. It is set in
     * onCreate before Carregar runs.
     */
    Activity activity;

    /*
    * statusProcesso
    *
    * 0 - processando ok
    * 1 - processando em erro, sessão inválida
    * 3 - processando em erro
    * 5 - processando em erro, sem retorno
    * */

    private void Carregar() {

        try {

            // Shown before the task starts. MontarLista hides it first thing on every outcome.
            Utils.exibirProgress(progressBar, true);

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {}

                @Override
                protected Void doInBackground(Void... voids) {

                    try {

                        HashMap<String, String> params = new HashMap<String, String>();

                        // chamada ao servico remoto
                        String urlService = Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/ListarDisciplinasDocente";

                        // A null or empty answer counts as no return (5) and the bare text
                        // "INVALID_SESSION" as an invalid session (1). Any other answer must be
                        // JSON with an "isOk" flag.
                        String result = Data.chamadaComSessao(activity, urlService, params);

                        if (result != null)
                            if (!result.equals("")) {
                                if (result.equals("INVALID_SESSION"))
                                    statusProcesso = 1;
                                else {

                                    JSONObject jsonObjectRetorno = new JSONObject(result);

                                    if (jsonObjectRetorno.getBoolean("isOk")) {

                                        // The "result" payload is itself encrypted. The stored
                                        // token is decrypted, the IV is its 16 characters at
                                        // indexes 3 to 18, and the key is Seguranca.SHA256(token,
                                        // 32). For a token "abcdefghijklmnopqrstu" the IV is
                                        // "defghijklmnopqrs". A token shorter than 19 characters
                                        // throws here and the load ends as status 3.
                                        Seguranca seguranca = new Seguranca();
                                        String token = seguranca.Decrypt(((Docente) activity.getApplication()).getTokenId());
                                        String iv = token.substring(3, 19);
                                        String chave = Seguranca.SHA256(token, 32);
                                        JSONArray jsonArray = (new JSONObject(seguranca.Decrypt(jsonObjectRetorno.getString("result"), chave, iv))).getJSONArray("result");

                                        // An empty array is reported as status 5 rather than as an
                                        // empty list, so MontarLista never binds an adapter with
                                        // no rows.
                                        if (jsonArray.length() > 0) {
                                            for (int i = 0; i < jsonArray.length(); i++) {

                                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                                // All seven fields are read with getString. A row
                                                // missing any of them throws, and the whole load
                                                // ends as status 3, though rows added before it stay
                                                // in items.
                                                items.add(new ListItemNotaDisciplina(jsonObject.getString("Disciplina")
                                                                                   , jsonObject.getString("NomeDisciplina")
                                                                                   , jsonObject.getString("Turma")
                                                                                   , jsonObject.getString("Ano")
                                                                                   , jsonObject.getString("Semestre")
                                                                                   , jsonObject.getString("NomeCurso")
                                                                                   , jsonObject.getString("Serie")));
                                            }

                                            statusProcesso = 0;
                                        }
                                        else
                                            statusProcesso = 5;
                                    }
                                    else {

                                        // With isOk false, only a "result" equal to
                                        // "INVALID_SESSION" maps to 1. Any other result, or none
                                        // at all, maps to 3.
                                        if (jsonObjectRetorno.has("result")) {
                                            if (jsonObjectRetorno.getString("result").equals("INVALID_SESSION")) {
                                                statusProcesso = 1;
                                            } else {
                                                statusProcesso = 3;
                                            }
                                        } else
                                            statusProcesso = 3;
                                    }
                                }
                            }
                            else
                                statusProcesso = 5;
                        else
                            statusProcesso = 5;
                    }
                    catch (Exception ex) {
                        // Malformed JSON, a failed decryption or a missing field all end up here
                        // and are reported as the generic error 3.
                        statusProcesso = 3;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the UI thread, which is why MontarLista, and not doInBackground,
                    // touches the views.
                    MontarLista();
                }
            }.execute();
        }
        catch (Exception e) {
            // Only catches failures while starting the task. Errors inside the request are
            // reported through statusProcesso.
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    private void MontarLista()
    {
        try {

            Utils.exibirProgress(progressBar, false);

            // Statuses 1, 3 and 5 go to Utils.tratarInconsitencia, and only 0 reaches the list
            // code.
            if (statusProcesso == 5 || statusProcesso == 3 || statusProcesso == 1) {

                Utils.tratarInconsitencia(activity, statusProcesso);
            }
            else {

                if (items.size() > 0) {
                    // The list view is looked up and wired only after a successful load, so
                    // listView stays null otherwise.
                    listView = findViewById(R.id.listaNotaDisciplina);
                    listView.setOnItemClickListener(this);

                    AdapterNotaDisciplina adapter = new AdapterNotaDisciplina(this, items);
                    listView.setAdapter(adapter);
                }
            }
        }
        catch (Exception e) {
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the one onItemClick uses. The two extras are checked independently, so
        // a result carrying both triggers both Utils.returnTo calls.
        if (requestCode == 1)
            if(resultCode == RESULT_OK) {
                if (data.hasExtra("NOTA")) {
                    Utils.returnTo(activity, "NOTA");
                }
                if (data.hasExtra("AUTHENTICATION")) {
                    Utils.returnTo(this, "AUTHENTICATION");
                }
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nota_disciplina);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("Notas - Escolha a Disciplina");

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_toolbar_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.progressBar);

        activity = this;

        Carregar();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        try {

            // The subject data is read back from the tapped row's views rather than from items.
            // The class label has its "Turma: " prefix stripped, so "Turma: B2" becomes "B2".
            TextView txtNotaCodigoDisciplina = view.findViewById(R.id.txtNotaCodigoDisciplina);
            TextView txtNotaTurma = view.findViewById(R.id.txtNotaTurma);
            TextView txtNotaAno = view.findViewById(R.id.txtNotaAno);
            TextView txtNotaSemestre = view.findViewById(R.id.txtNotaSemestre);

            String disciplina = txtNotaCodigoDisciplina.getText().toString();
            String turma = txtNotaTurma.getText().toString().replace("Turma: ", "");
            String ano = txtNotaAno.getText().toString();
            String semestre = txtNotaSemestre.getText().toString();

            Intent intent = new Intent(this, ActivityNotaAvaliacao.class);
            intent.putExtra("disciplina", disciplina);
            intent.putExtra("turma", turma);
            intent.putExtra("ano", ano);
            intent.putExtra("semestre", semestre);

            // Request code 1 is what onActivityResult checks before acting on the returned extras.
            startActivityForResult(intent, 1);
        }
        catch (Exception e) {
            Utils.showMessageBox(this, "", "", false, false);
        }
    }
}
