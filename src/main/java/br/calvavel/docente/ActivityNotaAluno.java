/*
 * Shows the students of one evaluation so a teacher can type and send their grades. onCreate reads
 * the class and evaluation from the intent and calls Carregar, which fetches the students in the
 * background from /Teacher/ListarAlunosProva, decrypts the list with a key and vector taken from
 * the session token, and passes control to MontarLista on the UI thread. Typed grades reach the
 * shared static items list through AtualizarNota. From the menu, ConfirmarNotas builds a grades
 * JSON, encrypts it the same way, posts it to /Teacher/RegistrarNotas and ends in
 * MostrarResultado. Both background tasks report through statusProcesso, and the send also reports
 * through mensagem.
 */
package br.calvavel.docente;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class ActivityNotaAluno extends AppCompatActivity {

    /**
     * Variáveis Globais
     */
    Activity activity;      //activity atual
    ProgressBar progressBar;//progress bar do layout
    ListView listView;      //ListView Notas dos Alunos
    /**
     * Static so that the static AtualizarNota, called with a row view, writes into the same list
     * that ConfirmarNotas later reads.
     */
    static List<ItemNotaAluno> items = new ArrayList<>();

    //parametros passados da activity anterior
    String disciplina;//código da disciplina
    String turma;     //código da turma
    String ano;       //ano
    String semestre;  //semestre
    String prova;     //prova
    boolean permitirLancamento; //permitir o lançamento

    /**
     * Written on the background thread and read in onPostExecute: 0 is success, 1 an invalid
     * session, 3 an error or no answer, 5 an empty load. Codes 1, 3 and 5 go to
     * Utils.tratarInconsitencia.
     */
    int statusProcesso;//status do processo assincrono
    /**
     * Empty after a successful send; when the send returns isOk false it holds the server's
     * Mensagem, and MostrarResultado shows that text instead of the success dialog.
     */
    String mensagem; //mensagem a ser mostrada

    /**
     * Stays null until onCreateOptionsMenu runs, so both methods that toggle the send items return
     * early before that.
     */
    Menu menu;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result for request code 1 with RESULT_OK is handled, and only an AUTHENTICATION
        // extra is passed on, under the same key, to Utils.returnTo.
        if(requestCode == 1 && resultCode == RESULT_OK){
            if(data.hasExtra("AUTHENTICATION"))
                Utils.returnTo(this, "AUTHENTICATION");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nota_aluno);

        //dados da tela anterior
        Intent intent = getIntent();

        //Inicia o toolBar ****************
        Toolbar topToolBar = findViewById(R.id.my_toolbar);
        topToolBar.setTitle("Notas - Lançamento");

        setSupportActionBar(topToolBar);
        topToolBar.setNavigationIcon(R.mipmap.ic_toolbar_arrow);
        topToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //*********************************

        //progress Bar do layout principal
        progressBar = findViewById(R.id.progressBar);
        activity = this;

        //remove os itens da lista atual
        items.clear();

        if(intent != null){

            //parametros passados pela tela anterior
            disciplina = intent.getStringExtra("disciplina");
            turma = intent.getStringExtra("turma");
            ano = intent.getStringExtra("ano");
            semestre = intent.getStringExtra("semestre");
            prova = intent.getStringExtra("prova");
            // A missing extra defaults to true, so entry stays allowed unless the caller says
            // otherwise.
            permitirLancamento = intent.getBooleanExtra("permitirLancamento", true);
            String data = intent.getStringExtra("data");
            String dataDivulgacao = intent.getStringExtra("dataDivulgacao");

            // The list still loads when entry is closed; the box names dataDivulgacao as the last
            // allowed day, and OcultarMenu disables the send items.
            if(!permitirLancamento)
                Utils.showMessageBox(activity, "Lançamento não permitido", "O lançamento desta avaliação é permitido até o dia " + dataDivulgacao + ".", false, false);

            TextView txtAvaliacao = findViewById(R.id.txtAvaliacao);
            txtAvaliacao.setText(prova);

            // An evaluation name longer than five characters, e.g. "Prova 1" at seven, gives its
            // container a layout weight of 2 so the name has more room; shorter names keep the
            // layout's own sizing.
            if(prova.length() > 5){
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,2);
                LinearLayout layoutAvaliacao = findViewById(R.id.linearLayoutAvaliacao);
                layoutAvaliacao.setLayoutParams(lp);
            }

            //Inicializar lista
            Carregar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu toolBarMenu) {
        menu = toolBarMenu;
        getMenuInflater().inflate(R.menu.menu_faltas, toolBarMenu);
        // Runs after inflating, so both send items exist when permitirLancamento enables or
        // disables them.
        OcultarMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The text item and the icon item both send the grades through ConfirmarNotas.
        if (id == R.id.btn_enviar_faltas) {
            ConfirmarNotas();
            return true;
        }else if(id == R.id.btn_enviar_faltas_imagem){
            ConfirmarNotas();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Evento executado na view ao atualizar nota
     * @param view
     */
    public static void AtualizarNota(View view) {

        // Takes the row view, caps the typed grade at 10, then stores the text now shown in every
        // items entry whose student code matches the row's.
        EditText editText = view.findViewById(R.id.editNota);
        TextView txtCodigoAluno = view.findViewById(R.id.txtNotaCodigoAluno);

        String nota = editText.getText().toString();

        // Um ponto sozinho ainda nao e um numero: fica como foi digitado.
        if(!nota.isEmpty() && !nota.equals(".")) {
            // Without a dot, a whole number above 10 is read as a missing dot after the first
            // digit: "85" becomes "8.5" and "100" becomes "1.00", while "1234", longer than three
            // digits, becomes "10". Values of 10 or less stay as typed.
            if (nota.indexOf(".") < 0) {

                if (Integer.parseInt(nota) > 10) {

                    int tamanho = nota.length();

                    if (tamanho <= 3) {
                        String parteInteira = nota.substring(0, 1);
                        String parteDecimal = nota.substring(1, tamanho);

                        parteInteira = parteInteira + "." + parteDecimal;
                        editText.setText(parteInteira);
                    } else {
                        editText.setText("10");
                    }
                    // The cursor is moved to the end after the text is rewritten, so further
                    // typing goes after the last character.
                    editText.setSelection(editText.getText().length());
                }
            } else {

                // With a dot the text is read as a double, so "10.5" becomes "10" while "9.75"
                // stays.
                if (Double.parseDouble(nota) > 10) {
                    editText.setText("10");
                    editText.setSelection(editText.getText().length());
                }
            }
        }

        // The text is read again after any capping, so the stored grade matches what the field now
        // shows.
        for(int i = 0; i< items.size(); i++)
        {
            ListItemNotaAluno item =((ListItemNotaAluno) items.get(i));

            if(item.getCodigoAluno().equals(txtCodigoAluno.getText())) {
                item.setNota(editText.getText().toString());
                items.set(i, item);
            }
        }
    }

    /**
     * Carrega a lista de alunos da prova
     */
    private void Carregar() {
        // Shows the progress bar and starts a background task; onPostExecute then calls
        // MontarLista on the UI thread.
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
                        parametros.put("prova", prova);
                        // The five values from the intent identify the evaluation; the call
                        // returns the raw response text.
                        String sJson = Data.chamadaComSessao(activity, Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/ListarAlunosProva", parametros);

                        // A null or empty response skips every branch below and ends as status 5.
                        if (sJson != null && !sJson.equals("")) {

                            //sessão inválida (WebService retorna a resposta "INVALID_SESSION")
                            if(sJson.equals("INVALID_SESSION")){
                                statusProcesso = 1; //sessão invalida
                                return null;
                            }

                            //converte JSON
                            JSONObject jsonObject = new JSONObject(sJson);
                            // getBoolean throws when isOk is missing or not a boolean, and the
                            // catch turns that into status 3.
                            Boolean isOk = jsonObject.getBoolean("isOk");

                            if(isOk){

                                Seguranca seguranca = new Seguranca();

                                Docente arquivosGlobais = ((Docente) activity.getApplication());
                                String tokenID = arquivosGlobais.getTokenId();
                                tokenID = seguranca.Decrypt(tokenID);
                                // The decrypted token gives characters 3 to 18 as a 16-character
                                // vector, and a SHA256-derived key. A token shorter than 19
                                // characters makes substring throw, which ends in status 3.
                                String vetorInicializacao = tokenID.substring(3, 3+16);
                                String key = Seguranca.SHA256(tokenID, 32);

                                //Descriptografa string
                                sJson = seguranca.Decrypt(jsonObject.getString("result"), key, vetorInicializacao);

                                JSONObject jsonObj = new JSONObject(sJson);
                                JSONArray json = jsonObj.getJSONArray("result");

                                // An empty array falls through to status 5, as does an empty
                                // response.
                                if(json.length() > 0){

                                    // A carga de uma tela anterior (recriada) pode ter enchido a lista.
                                    items.clear();
                                    for (int i = 0; i < json.length(); i++) {
                                        JSONObject json_data = json.getJSONObject(i);
                                        // Each student row keeps Matricula as the code that
                                        // AtualizarNota matches on, Nome, Conceito as the current
                                        // grade and the screen-wide entry flag.
                                        items.add(new ListItemNotaAluno(json_data.getString("Matricula"), json_data.getString("Nome"), json_data.getString("Conceito"), permitirLancamento));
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

                        //Lista vazia, status 5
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

    private void HabilitarDesabilitarBotaoEnviar(boolean habilitar){

        if(menu == null)
            return;

        // Both send items are toggled, so neither sends again while a request runs.
        MenuItem menuItem = menu.findItem(R.id.btn_enviar_faltas);

        if(menuItem != null)
            menuItem.setEnabled(habilitar);

        menuItem = menu.findItem(R.id.btn_enviar_faltas_imagem);

        if(menuItem != null)
            menuItem.setEnabled(habilitar);

    }

    /**
     * Monta a lista com os resultados da pesquisa
     */
    private void MontarLista() {

        try {
            //esconde progress bar
            Utils.exibirProgress(progressBar, false);

            // Status 0 with at least one item builds the adapter; codes 1, 3 and 5 go to
            // Utils.tratarInconsitencia.
            if (statusProcesso == 5 || statusProcesso == 3 || statusProcesso == 1)
                Utils.tratarInconsitencia(activity, statusProcesso);
            else {
                if(items.size() > 0) {

                    //monta lista
                    listView = findViewById(R.id.listaNotaAluno);
                    // Lets focus pass into each row so its grade field can be edited inside the
                    // list.
                    listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    listView.setItemsCanFocus(true);
                    AdapterNotaAluno adapter = new AdapterNotaAluno(this,items);
                    listView.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    private void MostrarResultado(){

        //esconde progress bar
        Utils.exibirProgress(progressBar, false);

        //Habilita botão enviar
        HabilitarDesabilitarBotaoEnviar(true);

        // The send items are enabled again first. Then codes 1 and 3 go to
        // Utils.tratarInconsitencia; status 0 with an empty mensagem shows a dialog that cannot be
        // cancelled and whose OK hands "NOTA" to Utils.returnTo, which ActivityNotaAvaliacao
        // checks for after starting this screen with request code 1; a non-empty mensagem is shown
        // in a box.
        if (statusProcesso == 5 || statusProcesso == 3 || statusProcesso == 1)
            Utils.tratarInconsitencia(activity, statusProcesso);
        else {

            if(mensagem.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Notas registradas com sucesso.")
                        .setTitle("Atenção");

                builder.setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Utils.returnTo(activity, "NOTA");
                            }
                        });

                builder.show();
            }else
            {
                Utils.showMessageBox(activity, "Atenção", mensagem, false, false);
            }
        }
    }

    /**
     * Disables rather than hides the send items, and sets the icon item to check_on or check_off
     * from permitirLancamento.
     */
    private void OcultarMenu(){
        if(menu == null)
            return;

        MenuItem menuItem = menu.findItem(R.id.btn_enviar_faltas);

        if(menuItem != null)
            menuItem.setEnabled(permitirLancamento);

        MenuItem menuItemImagem = menu.findItem(R.id.btn_enviar_faltas_imagem);

        if(menuItemImagem != null){
            menuItemImagem.setEnabled(permitirLancamento);
            menuItemImagem.setIcon(permitirLancamento ? R.mipmap.check_on : R.mipmap.check_off);
        }
    }

    public void ConfirmarNotas(){

        progressBar.requestFocus();

        //desabilita botão enviar
        HabilitarDesabilitarBotaoEnviar(false);

        ListItemNotaAluno item;
        String json = "{ \"notas\": { \"nota\": [ ";
        String separador;
        boolean primeiro = true;

        // Only items whose grade is neither empty nor the text "null" are sent. With two graded
        // students the array holds two objects with conceito and aluno, the first without a
        // leading comma and the second after one comma; with none the array is empty.
        for(int i = 0; i < items.size(); i++){

            item = (ListItemNotaAluno) items.get(i);

            if(!item.getNota().isEmpty() && !item.getNota().equals("null")) {
                separador = (primeiro) ? "" : ",";
                json += separador + " { \"conceito\": \""+ item.getNota() +"\" , \"aluno\": \"" + item.getCodigoAluno() + "\"} ";
                primeiro = false;
            }
        }

        json += "]}}";
        // Each run of CR and LF becomes the two characters backslash and n, so a line break inside
        // a grade stays escaped in the JSON text before encryption.
        final String param = json.replaceAll("(\\r|\\n|\\r\\n)+","\\\\n");

        //mostra progress bar
        Utils.exibirProgress(progressBar, true);

        try{
            //cria objeto assincrono
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try{
                        HashMap<String, String> parametros = new HashMap<String, String>();

                        Seguranca seguranca = new Seguranca();

                        Docente arquivosGlobais = ((Docente) activity.getApplication());
                        String tokenID = arquivosGlobais.getTokenId();
                        tokenID = seguranca.Decrypt(tokenID);
                        // Uses the same vector and key derivation as Carregar, and the payload is
                        // encrypted with them.
                        String vetorInicializacao = tokenID.substring(3, 3+16);
                        String key = Seguranca.SHA256(tokenID, 32);

                        parametros.put("disciplina", disciplina);
                        parametros.put("turma",turma);
                        parametros.put("ano",ano);
                        parametros.put("semestre",semestre);
                        parametros.put("prova", prova);
                        // Only the grades JSON is encrypted, with the same key and vector; the
                        // five identifiers go as plain parameters beside it.
                        parametros.put("json", seguranca.Encrypt(param, key, vetorInicializacao));

                        //reseta mensagem
                        mensagem = "";

                        // mensagem was just cleared, so a successful send shows the success dialog
                        // and not text left from an earlier send.
                        String sJson = Data.chamadaComSessao(activity, Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/RegistrarNotas", parametros);

                        // A null or empty response skips every branch below and ends as status 3.
                        if (sJson != null && !sJson.equals("")) {

                            //sessão inválida (WebService retorna a resposta "INVALID_SESSION")
                            if(sJson.equals("INVALID_SESSION")) {
                                statusProcesso = 1; //sessão invalida
                                return null;
                            }

                            //converte JSON
                            JSONObject jsonObject = new JSONObject(sJson);
                            // isOk true counts as success with status 0, unless result is exactly
                            // "INVALID_SESSION", which gives status 1.
                            Boolean isOk = jsonObject.getBoolean("isOk");

                            // On isOk false the server's Mensagem is kept and shown.
                            if(!isOk){

                                statusProcesso = 0;
                                mensagem = jsonObject.getString("Mensagem");
                                return null;
                            }
                            else{ //Verifica se WebService avisou que a sessão é inválida

                                //Se o campo "result" existir, então ele irá trazer mensagem "INVALID_SESSION" de erro
                                //trazendo assim a validação pelo WebService
                                if(!jsonObject.has("result") || !jsonObject.getString("result").equals("INVALID_SESSION"))
                                    statusProcesso = 0;
                                else
                                    statusProcesso = 1; //sessão invalida
                                return null;
                            }
                        }

                        statusProcesso = 3; //sem resposta do servico
                    } catch (Exception e) {
                        statusProcesso = 3; //erro inesperado ao conectar
                    }
                    return null;
                }

                protected void onPostExecute(Void aVoid) {
                    // MostrarResultado runs on the UI thread and re-enables the send items
                    // whatever the outcome.
                    MostrarResultado();
                }
            }.execute();
        } catch (Exception e) {
            Utils.showMessageBox(this, "", "", false, false);
        }
    }
}
