/*
 * Lists the evaluations of one class so the teacher can pick one for grade entry. onCreate reads
 * discipline, class, year and semester from the intent and calls Carregar, which fetches
 * /Teacher/ListarProvasDisciplina in the background, decrypts the answer with a key and vector
 * taken from the session token, and hands control to MontarLista. A tap on a row opens
 * ActivityNotaAluno with request code 1, and onActivityResult passes its NOTA and AUTHENTICATION
 * results on to Utils.returnTo. statusProcesso carries the outcome from the background thread to
 * the UI thread.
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

public class ActivityNotaAvaliacao extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Variáveis Globais
     */
    Activity activity;      //activity atual
    ProgressBar progressBar;//progress bar do layout
    ListView listView;      //ListView Avaliações para lançar notas
    /**
     * Filled by the load started in onCreate and handed to the adapter in MontarLista.
     */
    List<ItemNotaAvaliacao> items = new ArrayList<>();

    //parametros passados da activity anterior
    String disciplina;//código da disciplina
    String turma;     //código da turma
    String ano;       //ano
    String semestre;  //semestre

    /**
     * Written on the background thread and read in MontarLista: 0 is success, 1 an invalid
     * session, 3 an error, 5 no evaluations.
     */
    int statusProcesso;//status do processo assincrono

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onItemClick uses to start ActivityNotaAluno. On RESULT_OK a
        // NOTA extra and an AUTHENTICATION extra are each passed to Utils.returnTo, and both
        // checks run.
        if(requestCode == 1 && resultCode == RESULT_OK){
            if(data.hasExtra("NOTA"))
                Utils.returnTo(activity, "NOTA");
            if(data.hasExtra("AUTHENTICATION"))
                Utils.returnTo(this, "AUTHENTICATION");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nota_avaliacao);

        //Inicia o toolBar ****************
        Toolbar topToolBar = findViewById(R.id.my_toolbar);
        topToolBar.setTitle("Notas - Escolha a Avaliação");

        setSupportActionBar(topToolBar);
        topToolBar.setNavigationIcon(R.mipmap.ic_toolbar_arrow);
        topToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //*********************************

        progressBar = findViewById(R.id.progressBar);

        //dados da tela anterior
        Intent intent = getIntent();
        activity = this;

        // Without an intent nothing is loaded and the list stays empty.
        if(intent != null){

            //parametros passados pela tela anterior
            disciplina = intent.getStringExtra("disciplina");
            turma = intent.getStringExtra("turma");
            ano = intent.getStringExtra("ano");
            semestre = intent.getStringExtra("semestre");

            //Inicializar lista
            Carregar();
        }
    }

    /**
     * Carrega a lista de avaliações
     */
    private void Carregar() {
        // Shows the progress bar and starts a background task that sends the four identifiers;
        // onPostExecute then calls MontarLista on the UI thread.
        try{
            //mostra progress bar
            Utils.exibirProgress(progressBar, true);

            //cria objeto assincrono
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try{

                        HashMap<String, String> parametros = new HashMap<String, String>();
                        parametros.put("disciplina", disciplina);
                        parametros.put("turma",turma);
                        parametros.put("ano",ano);
                        parametros.put("semestre",semestre);
                        String sJson = Data.chamadaComSessao(activity, Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/ListarProvasDisciplina", parametros);

                        // A null or empty response skips every branch below and ends as status 5.
                        if (sJson != null && !sJson.equals("")) {

                            //sessão inválida (WebService retorna a resposta "INVALID_SESSION")
                            if(sJson.equals("INVALID_SESSION")){
                                statusProcesso = 1; //sessão invalida
                                return null;
                            }

                            //converte JSON
                            JSONObject jsonObject = new JSONObject(sJson);
                            Boolean isOk = jsonObject.getBoolean("isOk");

                            // With isOk false, status is 1 only when result is exactly
                            // "INVALID_SESSION"; otherwise it is 3.
                            if(isOk){

                                Seguranca seguranca = new Seguranca();

                                Docente arquivosGlobais = ((Docente) activity.getApplication());
                                String tokenID = arquivosGlobais.getTokenId();
                                tokenID = seguranca.Decrypt(tokenID);
                                // The decrypted token gives characters 3 to 18 as the vector and a
                                // SHA256-derived key. A token shorter than 19 characters makes
                                // substring throw, which ends in status 3.
                                String vetorInicializacao = tokenID.substring(3, 3+16);
                                String key = Seguranca.SHA256(tokenID, 32);

                                //Descriptografa string
                                sJson = seguranca.Decrypt(jsonObject.getString("result"), key, vetorInicializacao);

                                // The decrypted text is parsed again as JSON whose own "result"
                                // array lists the evaluations; an empty array falls through to
                                // status 5.
                                JSONObject jsonObj = new JSONObject(sJson);
                                JSONArray json = jsonObj.getJSONArray("result");

                                if(json.length() > 0){

                                    for (int i = 0; i < json.length(); i++) {
                                        JSONObject json_data = json.getJSONObject(i);
                                        // Each evaluation keeps Descricao, PermitirLancamento,
                                        // Data and DataDivulgacao; getBoolean throws on a
                                        // non-boolean PermitirLancamento, which ends as status 3.
                                        items.add(new ListItemNotaAvaliacao(json_data.getString("Descricao"), json_data.getBoolean("PermitirLancamento"), json_data.getString("Data"), json_data.getString("DataDivulgacao")));
                                    }

                                    statusProcesso = 0; //OK
                                    return null;
                                }
                            }
                            else{ //Verifica se WebService avisou que a sessão é inválida

                                //Se o campo "result" existir, então ele irá trazer mensagem "INVALID_SESSION" de erro
                                //trazendo assim a validação pelo WebService
                                if(!jsonObject.has("result") || !jsonObject.getString("result").equals("INVALID_SESSION"))
                                    statusProcesso = 3;
                                else
                                    statusProcesso = 1; //sessão invalida
                                return null;
                            }
                        }
                        statusProcesso = 5; //sem resultados
                    } catch (Exception e) {
                        // Any exception, from the call, JSON parsing or decryption, ends as status
                        // 3.
                        statusProcesso = 3; //erro inesperado ao conectar
                    }
                    return null;
                }

                protected void onPostExecute(Void aVoid) {
                    // onPostExecute runs after doInBackground returns, so statusProcesso is set
                    // when MontarLista reads it.
                    MontarLista();
                }
            }.execute();
        } catch (Exception e) {
            Utils.showMessageBox(this, "", "", false, false);
        }

    }

    /**
     * Monta a lista com os resultados da pesquisa
     */
    private void MontarLista() {

        try {
            //esconde progress bar
            Utils.exibirProgress(progressBar, false);

            // Codes 1, 3 and 5 go to Utils.tratarInconsitencia; status 0 with at least one item
            // builds the list.
            if (statusProcesso == 5 || statusProcesso == 3 || statusProcesso == 1)
                Utils.tratarInconsitencia(activity, statusProcesso);
            else {
                if(items.size() > 0) {

                    //monta lista
                    listView = findViewById(R.id.listaNotaAvaliacao);
                    // The click listener is set only once rows exist, together with the adapter.
                    listView.setOnItemClickListener(this);
                    AdapterNotaAvaliacao adapter = new AdapterNotaAvaliacao(this,items);
                    listView.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {

            // The values sent on come from the tapped row's text views, not from items.
            TextView txtAvaliacao = view.findViewById(R.id.txtNotaAvaliacao);
            TextView txtPermitirLancamento = view.findViewById(R.id.txtNotaPermitirLancamento);
            TextView txtData = view.findViewById(R.id.txtNotaData);
            TextView txtDataDivulgacao = view.findViewById(R.id.txtNotaDataDivulgacao);

            String prova = txtAvaliacao.getText().toString();

            Intent intent = new Intent(this, ActivityNotaAluno.class);

            //passar parametros p/ tela de notas por avaliação
            intent.putExtra("disciplina", disciplina);
            intent.putExtra("turma", turma);
            intent.putExtra("ano", ano);
            intent.putExtra("semestre", semestre);
            intent.putExtra("prova", prova);
            // The text is compared with "true", so any other text, "false" or empty included,
            // passes false and ActivityNotaAluno then disables sending.
            intent.putExtra("permitirLancamento", txtPermitirLancamento.getText().toString().equals("true"));
            intent.putExtra("data", txtData.getText().toString());
            intent.putExtra("dataDivulgacao", txtDataDivulgacao.getText().toString());
            // Request code 1 matches the check in onActivityResult, so results from
            // ActivityNotaAluno are handled there.
            startActivityForResult(intent, 1);

        } catch (Exception e) {
            // Any exception while reading the row or starting the screen shows a message box with
            // empty title and text.
            Utils.showMessageBox(this, "", "", false, false);
        }

    }
}
