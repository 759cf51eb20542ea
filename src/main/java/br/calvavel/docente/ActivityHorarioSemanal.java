/*
 * Loads the teacher's weekly class timetable and shows it as a list grouped by day. onCreate sets
 * up the toolbar and calls CarregarAulas, which makes a background session request, decrypts the
 * response with a key derived from the stored token, and fills items with a header for each day
 * followed by one row per class. When the task finishes, MontarLista hides the progress bar and
 * either passes a nonzero statusProcesso to Utils.tratarInconsitencia or binds items to the list,
 * whose rows have no click handling.
 */
package br.calvavel.docente;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHorarioSemanal extends AppCompatActivity {
    ListView listView;
    Activity activity;
    ProgressBar progressBar;
    /**
     * Holds HeaderHorarioSemanal and ListItemHorarioSemanal entries interleaved in display order.
     */
    List<ItemHorarioSemanal> items = new ArrayList<>();
    /**
     * Set on the background thread and read by MontarLista; 0 is success, and 1, 3 or 5 go to
     * Utils.tratarInconsitencia.
     */
    int statusProcesso;

    private void CarregarAulas(){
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
                        // No parameters are sent; the same empty, INVALID_SESSION and isOk checks
                        // as the absences screen pick the status.
                        String content = Data.chamadaComSessao(activity, Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/ObterHorarioSemanal", data);
                        if(content == null || content.equals("")){
                            statusProcesso = 5;
                            return null;
                        }
                        if (content.equals("INVALID_SESSION")) {
                            statusProcesso = 1;
                            return null;
                        }

                        JSONObject jsonResult = new JSONObject(content);
                        if(!jsonResult.getBoolean("isOk")){
                            if(jsonResult.has("result") && jsonResult.getString("result").equals("INVALID_SESSION"))
                                statusProcesso = 1;
                            else
                                statusProcesso = 3;
                            return null;
                        }


                        Seguranca seguranca = new Seguranca();
                        String solution = seguranca.Decrypt(((Docente)activity.getApplication()).getTokenId());
                        String key = Seguranca.SHA256(solution, 32);
                        // The IV is characters 3 to 18 of the decrypted token (16 characters), and
                        // the key is its SHA256 output; a token shorter than 19 characters throws
                        // and ends as status 3.
                        String iv = solution.substring(3, 19);


                        String resultTxt = seguranca.Decrypt(jsonResult.getString("result"), key, iv);
                        JSONObject result = new JSONObject(resultTxt);

                        JSONArray list = result.getJSONArray("result");
                        // An empty array is reported as status 5 instead of showing an empty
                        // timetable.
                        if(list.length() > 0){

                            for(int i = 0; i < list.length(); i++){
                                JSONObject item = list.getJSONObject(i);
                                String dia = item.getString("Dia");
                                // The day header is added before its classes so each class appears
                                // under its day.
                                items.add(new HeaderHorarioSemanal(dia));
                                JSONArray aulas = item.getJSONArray("Aulas");
                                for(int j = 0; j < aulas.length(); j++){
                                    JSONObject aula = aulas.getJSONObject(j);
                                    // Every field is required; a missing key throws JSONException,
                                    // and the load ends with status 3.
                                    ListItemHorarioSemanal aulaItem = new ListItemHorarioSemanal(aula.getString("NomeDisciplina"),
                                            aula.getString("Data"),
                                            aula.getString("Hora"),
                                            aula.getString("HoraFim"),
                                            aula.getString("Turma"),
                                            aula.getString("Ano"),
                                            aula.getString("Semestre"),
                                            aula.getString("Sala"),
                                            aula.getString("UnidadeFisica"),
                                            aula.getString("NomeCurso"),
                                            aula.getString("Serie"));
                                    items.add(aulaItem);
                                }
                            }
                            statusProcesso = 0;
                        }
                        else
                            statusProcesso = 5;

                    }
                    catch(JSONException e){
                        statusProcesso = 3;
                    }
                    catch(Exception e){
                        statusProcesso = 3;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the UI thread once doInBackground returns, so the list view is only
                    // touched here.
                    MontarLista();
                }
            }.execute();
        }
        catch(Exception e){
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    private void MontarLista(){
        try{
            Utils.exibirProgress(progressBar, false);
            // Statuses 1, 3 and 5 are reported; status 0 continues to build the list.
            if(statusProcesso == 5 || statusProcesso == 3 || statusProcesso == 1)
                Utils.tratarInconsitencia(activity, statusProcesso);
            else{
                // The adapter is attached only when entries exist.
                if(items.size() > 0){
                    listView = findViewById(R.id.listaHorario);
                    AdapterHorarioSemanal adapter = new AdapterHorarioSemanal(ActivityHorarioSemanal.this, items);
                    listView.setAdapter(adapter);
                }
            }
        }
        catch(Exception e){
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horario_semanal);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle("Horários de Aulas");
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.mipmap.ic_toolbar_arrow);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.progressBar);

        activity = this;
        CarregarAulas();
    }

}
