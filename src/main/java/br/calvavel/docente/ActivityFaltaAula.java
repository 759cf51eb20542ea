/*
 * Shows the lessons a teacher can record absences for, grouped by day, and opens the
 * student-absence screen for the lesson that is tapped. onCreate sets up the toolbar and calls
 * Carregar, which runs a background session request, decrypts the response with a key derived from
 * the stored token, and fills items with a header for each day followed by one row per subject.
 * onPostExecute then calls MontarLista on the UI thread, which either passes a nonzero
 * statusProcesso to Utils.tratarInconsitencia or binds items to the list. onItemClick reads the
 * values back out of the tapped row and forwards them as extras to ActivityFaltaAluno.
 */
package br.calvavel.docente;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFaltaAula extends AppCompatActivity implements AdapterView.OnItemClickListener {
    ListView listView;
    Activity activity;
    ProgressBar progressBar;
    /**
     * Holds both HeaderFaltaAula and ListItemFaltaAula entries in display order, so the adapter
     * receives headers and rows interleaved rather than as separate lists.
     */
    List<ItemFaltaAula> items = new ArrayList<>();
    /**
     * Written by the background thread and read by MontarLista afterwards; 0 means the list was
     * built, while 1, 3 and 5 are the outcomes handed to Utils.tratarInconsitencia.
     */
    int statusProcesso;

    /**
     * Shows the progress bar, then does the network and parsing work off the UI thread;
     * MontarLista hides the bar again once the task finishes.
     */
    private void Carregar(){
        try{
            Utils.exibirProgress(progressBar, true);
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        HashMap<String, String> data = new HashMap<>();
                        // The parameter map is empty, so the request carries only what
                        // Data.chamadaComSessao adds for the session.
                        String content = Data.chamadaComSessao(activity, Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/ObterAulasMes", data);
                        // A null or empty body is treated like an empty result list (status 5),
                        // not as a parse error.
                        if(content == null || content.equals("")){
                            statusProcesso = 5;
                            return null;
                        }
                        // A bare INVALID_SESSION body is checked before JSON parsing, because that
                        // text would make the JSONObject constructor throw and end up as status 3.
                        if (content.equals("INVALID_SESSION")) {
                            statusProcesso = 1;
                            return null;
                        }

                        JSONObject jsonResult = new JSONObject(content);
                        // When isOk is false, status 1 is chosen only if result is exactly
                        // INVALID_SESSION; every other failure, including a missing result, gives
                        // status 3.
                        if(!jsonResult.getBoolean("isOk")){
                            if(jsonResult.has("result") && jsonResult.getString("result").equals("INVALID_SESSION"))
                                statusProcesso = 1;
                            else
                                statusProcesso = 3;
                            return null;
                        }


                        // The decryption key and IV come from the application's token, so the
                        // token must already be set before this screen loads.
                        Seguranca seguranca = new Seguranca();
                        String solution = seguranca.Decrypt(((Docente)activity.getApplication()).getTokenId());
                        String key = Seguranca.SHA256(solution, 32);
                        // The IV is characters 3 to 18 of the decrypted token, 16 characters in
                        // total; a token shorter than 19 characters throws here and is reported as
                        // status 3.
                        String iv = solution.substring(3, 19);


                        // Only the result field is encrypted; isOk was read in plain text above.
                        String resultTxt = seguranca.Decrypt(jsonResult.getString("result"), key, iv);
                        JSONObject result = new JSONObject(resultTxt);

                        JSONArray list = result.getJSONArray("result");
                        // An empty result array sets status 5, so MontarLista reports it instead
                        // of showing an empty list.
                        if(list.length() > 0){

                            for(int i = 0; i < list.length(); i++){
                                JSONObject item = list.getJSONObject(i);
                                String dia = item.getString("Dia");
                                // Each day's header goes in before its subjects so the adapter can
                                // render the day as a section title above its rows.
                                items.add(new HeaderFaltaAula(dia));
                                JSONArray disciplinas = item.getJSONArray("Disciplinas");
                                for(int j = 0; j < disciplinas.length(); j++){
                                    JSONObject disciplina = disciplinas.getJSONObject(j);
                                    // Flags, lesson type and message are all read from the first
                                    // entry of Aulas only, so an empty Aulas array throws and the
                                    // whole load ends as status 3. A Disciplina value that is the
                                    // literal text "null" becomes "", a missing TipoAula defaults
                                    // to "A", and a missing Mensagem defaults to "". The whole
                                    // subject object is also kept as a JSON string.
                                    ListItemFaltaAula disciplinaItem = new ListItemFaltaAula(
                                            disciplina.getString("Disciplina").equals("null") ? "" : disciplina.getString("Disciplina"),
                                            disciplina.getString("NomeDisciplina"),
                                            disciplina.getString("Turma"),
                                            disciplina.getString("Ano"),
                                            disciplina.getString("Semestre"), item.getString("Dia"),
                                            disciplina.getJSONArray("Aulas").getJSONObject(0).getBoolean("PermitirLancamento"),
                                            disciplina.toString(),
                                            disciplina.getString("NomeCurso"),
                                            disciplina.getString("Serie"),
                                            disciplina.getDouble("Latitude"),
                                            disciplina.getDouble("Longitude"),
                                            disciplina.getDouble("RaioDistancia"),
                                            disciplina.getJSONArray("Aulas").getJSONObject(0).getBoolean("PermitirLancamentoConteudo"),
                                            disciplina.getJSONArray("Aulas").getJSONObject(0).has("TipoAula") ? disciplina.getJSONArray("Aulas").getJSONObject(0).getString("TipoAula") : "A",
                                            disciplina.getJSONArray("Aulas").getJSONObject(0).has("Mensagem") ? disciplina.getJSONArray("Aulas").getJSONObject(0).getString("Mensagem") : ""
                                    );

                                    items.add(disciplinaItem);
                                }
                            }
                            // Status 0 is set only after every day and subject has parsed; an
                            // exception partway through leaves partial entries in items, but the
                            // status is 3, so the list is not shown.
                            statusProcesso = 0;
                        }
                        else
                            statusProcesso = 5;

                    }
                    catch(JSONException e){
                        // JSON errors and any other exceptions get the same status, so MontarLista
                        // cannot tell them apart.
                        statusProcesso = 3;
                    }
                    catch(Exception e){
                        statusProcesso = 3;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the UI thread, which is why the views are only touched from
                    // MontarLista and not from doInBackground.
                    MontarLista();
                }
            }.execute();
        }
        catch(Exception e){
            Utils.showMessageBox(this, "", "", false, false);
        }
    }
    /**
     * Hides the progress bar first, so it disappears on both success and failure.
     */
    private void MontarLista(){
        try{
            Utils.exibirProgress(progressBar, false);
            // Statuses 1, 3 and 5 are handed to Utils.tratarInconsitencia; any other value, in
            // practice 0, goes on to build the list.
            if(statusProcesso == 5 || statusProcesso == 3 || statusProcesso == 1)
                Utils.tratarInconsitencia(activity, statusProcesso);
            else{
                // The list view and its click listener are set up only when there is something to
                // show, so with status 0 and no items the list stays unbound.
                if(items.size() > 0){
                    listView = findViewById(R.id.listaFaltaAula);
                    listView.setOnItemClickListener(this);
                    AdapterFaltaAula adapter = new AdapterFaltaAula(ActivityFaltaAula.this, items);
                    listView.setAdapter(adapter);
                }
            }
        }
        catch(Exception e){
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used by onItemClick when it starts ActivityFaltaAluno.
        if(requestCode == 1 && resultCode == RESULT_OK) {
            // The child returns APP_PERMISSION when location access is missing; the dialog's OK
            // button opens this app's system settings page, where the user can grant it.
            if(data.hasExtra("APP_PERMISSION")){
                AlertDialog alerta = new AlertDialog.Builder(activity)
                        .setMessage("Para enviar faltas é necessário autorizar a permissão de acesso à sua localização.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",  getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .create();

                alerta.show();
            }
            else if(data.hasExtra("FALTA")) {
                finish();
            }
            else if(data.hasExtra("AUTHENTICATION"))
                Utils.returnTo(this, "AUTHENTICATION");

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_falta_aula);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle("Faltas - Escolha a Disciplina");
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.mipmap.ic_toolbar_arrow);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.progressBar);

        // activity has to be set before Carregar, because the background task uses it for the
        // session call, the application token and error handling.
        activity = this;
        Carregar();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            TextView codigoDisciplina = view.findViewById(R.id.txtFaltaCodigoDisciplina);
            TextView turma = view.findViewById(R.id.txtFaltaTurma);
            TextView ano = view.findViewById(R.id.txtFaltaAno);
            TextView semestre = view.findViewById(R.id.txtFaltaSemestre);
            TextView lista = view.findViewById(R.id.txtFaltaLista);
            TextView data = view.findViewById(R.id.txtFaltaData);
            TextView disciplina = view.findViewById(R.id.txtFaltaDisciplina);
            TextView permitirLancamento = view.findViewById(R.id.txtFaltaPermitirLancamento);
            TextView latitude = view.findViewById(R.id.txtFaltaLatitude);
            TextView longitude = view.findViewById(R.id.txtFaltaLongitude);
            TextView raioDistancia = view.findViewById(R.id.txtFaltaRaioDistancia);
            TextView txtPermitirLancamentoConteudo = view.findViewById(R.id.txtFaltaPermitirLancamentoConteudo);
            TextView txtTipoAula = view.findViewById(R.id.txtFaltaTipoAula);
            TextView txtMensagem = view.findViewById(R.id.txtFaltaMensagem);


            String codDisciplina = codigoDisciplina.getText().toString();
            // The turma text is shown with a "Turma: " label, so the label is removed to pass just
            // the value, e.g. "Turma: 3A" becomes "3A".
            String numTurma = turma.getText().toString().replace("Turma: ", "");
            String anoLetivo = ano.getText().toString();
            String numSemestre = semestre.getText().toString();
            String numLista = lista.getText().toString();
            String dataChamada = data.getText().toString();
            String nomeDisciplina = disciplina.getText().toString();
            // The flags are stored as text, so only the exact string "true" counts as true.
            boolean liberaLancamento = permitirLancamento.getText().toString().equals("true");
            boolean liberaLancamentoConteudo = txtPermitirLancamentoConteudo.getText().toString().equals("true");
            String posLatitude = latitude.getText().toString();
            String posLongitude = longitude.getText().toString();
            String raio = raioDistancia.getText().toString();
            String tipoAula = txtTipoAula.getText().toString();
            String mensagem = txtMensagem.getText().toString();

            Intent intent = new Intent(this, ActivityFaltaAluno.class);
            intent.putExtra("disciplina", codDisciplina);
            intent.putExtra("turma", numTurma);
            intent.putExtra("ano", anoLetivo);
            intent.putExtra("semestre", numSemestre);
            intent.putExtra("data", dataChamada);
            intent.putExtra("nomeDisciplina", nomeDisciplina);
            intent.putExtra("lista", numLista);
            intent.putExtra("permitirLancamento", liberaLancamento);
            intent.putExtra("permitirLancamentoConteudo", liberaLancamentoConteudo);
            intent.putExtra("latitude", posLatitude);
            intent.putExtra("longitude", posLongitude);
            intent.putExtra("raioDistancia", raio);
            intent.putExtra("tipoAula", tipoAula);
            intent.putExtra("mensagem", mensagem);
            // Started with request code 1 so the result is handled by onActivityResult above.
            startActivityForResult(intent, 1);
        }
        catch(Exception e){
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

}
