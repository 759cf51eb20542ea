/*
 * Lets a teacher mark student absences for one class day's lessons and send them. onCreate reads
 * the lessons from the "lista" JSON and starts one background fetch per lesson through Carregar.
 * Each result fills a static item list, and MontarLista turns it into a tab; indices 0 to 3 map to
 * ls1..ls4 and items1..items4. Row switches and the "mark all" switch call static methods that
 * edit the shared static faltas list, redraw the lists and keep their scroll positions aligned.
 * The menu posts the absences encrypted (lesson type "I") or opens ActivityFaltaConfirmacao, and
 * an optional location check gates it.
 */
package br.calvavel.docente;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFaltaAluno extends AppCompatActivity
{
    /**
     * Holds one tab per lesson; GerarTab adds them, and setup() must run on it before the first
     * addTab.
     */
    private TabHost myTabHost;

    Activity activity;
    /**
     * Context for the static row handlers, which cannot reach the instance; onDestroy clears it
     * only while it still points at this screen.
     */
    static Activity staticActivity;
    /**
     * Identify the class offering; Carregar sends all four with each student-list request.
     */
    String disciplina, turma, ano, semestre;
    ProgressBar progressBar;
    /**
     * Server message from a rejected submission in RegistrarFaltasInova; MostrarResultado treats
     * an empty value as success.
     */
    String mensagem;

    /**
     * Raw intent JSON whose "Aulas" array lists the day's lessons; it is parsed again wherever the
     * lessons are needed and forwarded as is to the confirmation screen.
     */
    String listaJSON;
    /**
     * One Falta per absent student per lesson, keyed by the lesson's "Lista" value and the
     * student's Matricula; a student with no entry for a lesson counts as present. Shared by the
     * static toggles and sent on submission.
     */
    static ArrayList<Falta> faltas;
    /**
     * When true, toggling one row marks the student for every lesson of the day, not just that
     * tab's lesson; starts true and follows the checkbox through AplicarTodas.
     */
    static boolean aplicarTodas;
    /**
     * Each lesson's "Lista" value in JSON order, so a position here equals the tab index that
     * AtualizarListView switches on.
     */
    static List<String> aulas;
    /**
     * Student Matriculas taken from the first lesson's response only; the "mark all" switch
     * applies them to every lesson.
     */
    static ArrayList<String> alunos;
    /**
     * Lesson count; MontarLista treats the tab with index numeroAulas - 1 as the last one to load.
     */
    int numeroAulas;
    String tipoAula;

    /**
     * Campus point and radius as strings from the intent; VerificarLocalizacao parses them, reads
     * a latitude of 0 as no campus set up, and compares the radius with Location.distanceTo, which
     * returns meters.
     */
    String latitudeCampus, longitudeCampus, raioDistanciaCampus;
    /**
     * Text telling the allowed time window, built in onCreate only when entry is not allowed.
     */
    String mensagemHorario;

    /**
     * One ListView per lesson slot; a slot stays null when its lesson returned no students, which
     * is why every caller checks the matching items list size first.
     */
    private static ListView ls1;
    private static ListView ls2;
    private static ListView ls3;
    private static ListView ls4;

    /**
     * Outcome of the latest background call: 0 success, 1 invalid session, 3 error, 5 no data; 1,
     * 3 and 5 go to Utils.tratarInconsitencia.
     */
    int statusProcesso;

    /**
     * Latest device fix; every location callback writes into this one object, so it must exist
     * before any location call is made.
     */
    Location _location;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    LocationRequest mLocationRequest;
    /**
     * mRequestingLocationUpdates decides whether onResume starts and onPause stops updates;
     * permitirLancamento enables absence entry and permitirLancamentoConteudo only content
     * editing.
     */
    boolean validarLocalizacao=false, mRequestingLocationUpdates=false, permitirLancamento=false, permitirLancamentoConteudo=false;
    /**
     * Row models for lessons 0 to 3, filled on the background thread by Carregar and shown by the
     * matching ListView.
     */
    static List<ItemFaltaAluno> items1;
    static List<ItemFaltaAluno> items2;
    static List<ItemFaltaAluno> items3;
    static List<ItemFaltaAluno> items4;
    /**
     * Stays null until onCreateOptionsMenu runs; every menu update checks for that.
     */
    Menu menu;
    /**
     * Becomes true once the last lesson's tab is built; until then row toggles are reverted and
     * the "mark all" switch does nothing.
     */
    static boolean listViewCarregado;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_falta_aluno);

        try
        {
            activity = this;
            staticActivity = this;

            // These fields are static, so they outlive earlier instances of this screen; resetting
            // them here keeps a previous session's lists and absences out of this one.
            items1=new ArrayList<ItemFaltaAluno>();
            items2=new ArrayList<ItemFaltaAluno>();
            items3=new ArrayList<ItemFaltaAluno>();
            items4=new ArrayList<ItemFaltaAluno>();

            ls1=null; ls2=null; ls3=null; ls4=null;


            aplicarTodas=true;
            faltas=new ArrayList<Falta>();
            aulas=new ArrayList<String>();
            alunos=new ArrayList<>();
            listViewCarregado=false;

            // Restores the saved updates flag before any location setup reads it.
            if (savedInstanceState != null)
                updateValuesFromBundle(savedInstanceState);

            myTabHost = findViewById(R.id.th_set_menu_tabhost);
            // A TabHost found by id needs setup() before tabs can be added to it.
            myTabHost.setup();

            Toolbar myToolbar = findViewById(R.id.my_toolbar);
            myToolbar.setTitle("Faltas");
            setSupportActionBar(myToolbar);
            myToolbar.setNavigationIcon(R.mipmap.ic_toolbar_arrow);
            myToolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    finish();
                }
            });
            // Shown while lessons load; MontarLista hides it again.
            progressBar = findViewById(R.id.progressBar);

            Intent intent = getIntent();
            if (intent != null)
            {
                disciplina = intent.getStringExtra("disciplina");
                turma = intent.getStringExtra("turma");
                ano = intent.getStringExtra("ano");
                semestre = intent.getStringExtra("semestre");
                String nomeDisciplina = intent.getStringExtra("nomeDisciplina");
                String sData = intent.getStringExtra("data");

                listaJSON = intent.getStringExtra("lista");

                latitudeCampus = intent.getStringExtra("latitude");
                longitudeCampus = intent.getStringExtra("longitude");
                raioDistanciaCampus = intent.getStringExtra("raioDistancia");
                permitirLancamento=intent.getBooleanExtra("permitirLancamento", true);//DEFINE SE O LANCAMENTO É FEITO COM LAT/LON
                permitirLancamentoConteudo=intent.getBooleanExtra("permitirLancamentoConteudo", false);//SO PERMITE EDITAR O CONTEUDO (N FALTAS)
                tipoAula =  intent.getStringExtra("tipoAula");

                String _mensagem=intent.getStringExtra("mensagem");
                // Location updates are wanted only when both the location check and absence entry
                // are on.
                if (validarLocalizacao)
                    mRequestingLocationUpdates = this.permitirLancamento;

                if (permitirLancamento) {
                    // The "mark all" row appears only when absences may be entered.
                    LinearLayout ln =findViewById(R.id.linearMarcarPresencaTodos);
                    ln.setVisibility(View.VISIBLE);

                    SwitchCompat switchTodos =findViewById(R.id.switchFaltaTodos);
                    switchTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            try {
                                // isPressed is true only for a user touch, so programmatic
                                // setChecked calls do not rebuild every absence.
                                if (switchTodos.isPressed())
                                    RegistrarPresencaFaltaTodos(switchTodos);
                            } catch (Exception ex) {
                            }
                        }
                    });

                    if (validarLocalizacao) {
                        if (isGooglePlayServicesAvailable(activity))
                            CarregarLocalizacao();
                        else {//SE N TEM GOOGL PLAY SERVICE, GARANTE QUE N SAIA DO LANÇAMENTO FUTURO
                            // Without Play services the location cannot be checked, so entry and
                            // updates stay off for this session.
                            permitirLancamento=false;
                            mRequestingLocationUpdates=false;
                        }
                    }

            }else{
                    //CALCULA O HORARIO
                    JSONArray jsonArray = new JSONObject(listaJSON).getJSONArray("Aulas");
                    // Window runs from the first lesson's "Hora" to the last lesson's "HoraFim";
                    // with lessons "19:00"-"19:50" and "19:50"-"20:40" the text reads from 19:00h
                    // to 20:40h. With one lesson both come from index 0.
                    String horaIni="";
                    String horaFim="";
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (i==0)
                            horaIni=jsonArray.getJSONObject(i).getString("Hora");

                        if (i==jsonArray.length()-1)
                            horaFim=jsonArray.getJSONObject(i).getString("HoraFim");
                    }

                    mensagemHorario="O lançamento de faltas só é permitido no dia das aulas entre às "+horaIni+"h e "+horaFim+"h.";
                    // The block notice shows only when content editing is also off and both times
                    // were found.
                    if (!permitirLancamentoConteudo && !horaFim.isEmpty() && !horaIni.isEmpty())
                        Utils.showMessageBox(activity, "Lançamento não permitido", mensagemHorario, false, false);
                }

                if (!_mensagem.isEmpty())
                    Utils.showMessageBox(activity, "Atenção", _mensagem, false, false);

                TextView txtTituloDisciplina = findViewById(R.id.txtTituloDisciplina);
                // Title joins the lesson name and date from the intent.
                txtTituloDisciplina.setText(nomeDisciplina + " - " + sData);

                JSONArray jsonArray = new JSONObject(listaJSON).getJSONArray("Aulas");
                this.numeroAulas=jsonArray.length();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Tab text is "Aula " plus the lesson's number; "Lista" identifies the lesson
                    // in requests and in faltas.
                    String numeroAula = "Aula " + jsonArray.getJSONObject(i).getString("NumeroAula");
                    String item = jsonArray.getJSONObject(i).getString("Lista");

                    aulas.add(item);
                    // Each call starts its own background fetch; tabs are built as the fetches
                    // finish.
                    Carregar(i, item, numeroAula);
                }

                // With a single lesson the "apply to all lessons" option changes nothing, so its
                // row is hidden.
                if (jsonArray.length()==1){
                    LinearLayout linearLayoutFaltasTodasAulas=findViewById(R.id.linearLayoutFaltasTodasAulas);
                    linearLayoutFaltasTodasAulas.setVisibility(View.GONE);
                }
            }
        }
            catch (Exception ex)
            {
                // Any parse or view failure during setup ends in the same generic message box.
                Utils.showMessageBox(this,"","",false,false);
            }
    }

    protected void createLocationRequest()
    {
        // Asks for a fix every 4000 ms but accepts them as often as every 2000 ms;
        // mLocationRequest must already exist, so CarregarLocalizacao creates it first.
        mLocationRequest.setInterval(4000)
                .setFastestInterval(1000 * 2)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void CarregarLocalizacao()
    {
        try
        {
            // Created before CarregarLocal, whose last-location callback writes into it.
            this._location =new Location("");
            // The client must be set before CarregarLocal, which reads the last known location
            // through it.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ActivityFaltaAluno.this);
            CarregarLocal();
            mLocationRequest = new LocationRequest();
            createLocationRequest();

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(this.mLocationRequest);
            // Checks whether the device's location settings can serve the request built above.
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(ActivityFaltaAluno.this).checkLocationSettings(builder.build());
            task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    // Settings are fine, so onResume will start periodic updates.
                    mRequestingLocationUpdates = true;
                }
            });
            task.addOnFailureListener(this, new OnFailureListener()
            {
                @Override
                public void onFailure(Exception e)
                {
                    // Updates are still wanted after a failure; a resolvable failure opens the
                    // system dialog, whose answer reaches onActivityResult under code 999.
                    mRequestingLocationUpdates = true;
                    if (e instanceof ResolvableApiException)
                    {
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(activity , 999);
                        } catch (IntentSender.SendIntentException sendEx) {}
                    }
                }
            });

            mLocationCallback = new LocationCallback()
            {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Each fix in a batch overwrites _location and re-runs the check, so the last
                    // fix decides the menu state.
                    for (Location location : locationResult.getLocations()) {
                        _location.setLatitude(location.getLatitude());
                        _location.setLongitude(location.getLongitude());
                        VerificarLocalizacao();
                    }
                }
            };
        }catch (Exception ex){Log.e("ERRO",ex.getMessage());}
    }

    private void CarregarLocal()
    {

        try
        {
            // Without fine location permission nothing is read; the request's answer comes to
            // onRequestPermissionsResult under code 999.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // The platform asks for an explanation after an earlier denial, so the reason is
                // shown before asking again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    new AlertDialog.Builder(this)
                            .setMessage("Para enviar faltas é necessário autorizar o acesso à sua localização.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() //set positive button
                            {
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    ActivityCompat.requestPermissions(activity, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION}, 999);
                                }
                            }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                    {//set negative button
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling leaves the screen, since absences cannot be sent without
                            // location.
                            activity.finish();
                        }
                    })
                            .setCancelable(false)
                            .create()
                            .show();

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 999);
                }

            } else {
                // Permission held: watch the GPS and take the last known fix for a quick first
                // check before periodic updates arrive.
                LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);

                service.addGpsStatusListener(new GpsStatus.Listener() {
                    public void onGpsStatusChanged(int event) {
                        // When GPS stops, submission is disabled until a later fix passes the
                        // check.
                        if (event == GpsStatus.GPS_EVENT_STOPPED)
                        {
                            Utils.showMessageBox(activity, "Atenção","O lançamento de faltas necessita da localização. Por favor habilite o GPS.", false, false);
                            ExibirMenu(false);
                        }
                    }
                });


                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be passed null.
                                if (location != null) {
                                    double _latitude = location.getLatitude();
                                    double _longitude = location.getLongitude();

                                    _location.setLatitude(_latitude);
                                    _location.setLongitude(_longitude);

                                    VerificarLocalizacao();
                                }
                            }
                        });
            }
        }catch (Exception ex){Log.e("ERRO",ex.getMessage());}
    }

    private void VerificarLocalizacao()
    {

        try
        {
            // A campus latitude of 0 means the unit has no location set up; the updates flag is
            // cleared so onPause and onResume stop asking.
            if ((Double.parseDouble(latitudeCampus) == 0))

            {
                Utils.showMessageBox(activity, "Atenção", "Lançamento de faltas não cadastrado para a unidade.", false, true);
                mRequestingLocationUpdates = false;
            }
            else
            {  //VALIDA AS COORDENADAS E A QUANTIDADE DE APPS ABERTOS COM PERMISSAO PARA SIMULAR A LOCALIZAÇÃO


                Location _locationUniversidade = new Location("");
                _locationUniversidade.setLatitude(Double.parseDouble(latitudeCampus));
                _locationUniversidade.setLongitude(Double.parseDouble(longitudeCampus));
                // Straight-line distance in meters; with radius "300", a fix 412.5 m away gives a
                // toast and a disabled menu, while 250 m enables it.
                double distanciaAtual = _locationUniversidade.distanceTo(_location);
                List<String> listAppsMocking = getListOfFakeLocationApps(activity.getBaseContext());//VALIDA A QUANTIDADE DE APPS ABERTOS COM PERMISSAO PARA SIMULAR A LOCALIZAÇÃO

                // Any running non-system app that requests mock-location permission blocks entry
                // first; this branch leaves the menu as it was.
                if (listAppsMocking.size() > 0)
                    Utils.showMessageBox(activity, "Atenção", "Parece que um aplicativo que está simulando sua localização. Desative-o antes de utilizar esta funcionalidade.", false, true);
                else if (distanciaAtual > Double.parseDouble(raioDistanciaCampus))
                {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(activity, "O lançamento de faltas só é permitido nas dependências da Universidade Modelo. Deixe o GPS ligado por favor.", duration);
                    toast.show();
                    ExibirMenu(false);
                }
                else
                    ExibirMenu(true);
            }
        }
        catch (Exception ex){Log.e("ERRO",ex.getMessage());}
    }


    private void ExibirMenu(boolean exibir)
    {
        // The all-lessons checkbox follows the location result before the content-edit override
        // below.
        CheckBox ckb=findViewById(R.id.ckbFaltasTodasAulas);
        ckb.setEnabled(exibir);

        // Content editing keeps the send items enabled whatever the location result.
        if (permitirLancamentoConteudo)
            exibir=true;

        if (menu!=null)
        {
            MenuItem item = menu.findItem(R.id.btn_enviar_faltas);
            if (item!=null)
                item.setEnabled(exibir);

            item = menu.findItem(R.id.btn_enviar_faltas_imagem);
            if (item!=null){
                item.setEnabled(exibir);
                // Only the image item swaps icon, check_on when enabled and check_off otherwise.
                item.setIcon(exibir ? R.mipmap.check_on : R.mipmap.check_off);
            }
        }
    }

    public void ConfirmarFaltas()
    {
        // Lesson type "I" is posted directly; any other type goes to the confirmation screen.
        if (this.tipoAula.equals("I"))
            RegistrarFaltasInova();
        else {

            // Result comes back to onActivityResult under request code 1.
            Intent intent = new Intent(this, ActivityFaltaConfirmacao.class);
            intent.putExtra("lista", this.listaJSON);
            intent.putParcelableArrayListExtra("faltas", faltas);
            intent.putExtra("latitude",latitudeCampus);
            intent.putExtra("longitude", longitudeCampus);
            intent.putExtra("raioDistancia", raioDistanciaCampus);
            intent.putExtra("tipoAula", tipoAula);
            String operacao = "F";//ENVIAR FALTAS
            // "C" asks the confirmation screen for content editing only; otherwise "F" sends
            // absences.
            if (!this.permitirLancamento && this.permitirLancamentoConteudo)//SO PERMITE EDITAR O CONTEUDO (N FALTAS)
                operacao = "C";
            intent.putExtra("Operacao", operacao);
            startActivityForResult(intent, 1);
        }
    }

    private void MontarLista(int numeroAula, String descricao)
    {
        try {
            //5: SEM DADOS, 3: ERRO, 1: SESSAO INVALIDA
            if (this.statusProcesso == 5 || this.statusProcesso == 3 || this.statusProcesso == 1) {
                Utils.tratarInconsitencia(activity, this.statusProcesso);
            } else {
                // One-based position of this lesson; matching numeroAulas means it is the last
                // tab.
                int numeroAulaMax = numeroAula + 1;

                // Only indices 0 to 3 get a tab; there are four list slots.
                switch (numeroAula) {
                    case 0:
                        ls1 = new ListView(this);
                        GerarTab(ls1, items1, numeroAula, descricao);
                        break;

                    case 1:
                        ls2 = new ListView(this);
                        GerarTab(ls2, items2, numeroAula, descricao);
                        break;

                    case 2:
                        ls3 = new ListView(this);
                        GerarTab(ls3, items3, numeroAula, descricao);
                        break;

                    case 3:
                        ls4 = new ListView(this);
                        GerarTab(ls4, items4, numeroAula, descricao);
                        break;
                }

                // Execute runs these tasks one after another on AsyncTask's default serial
                // executor, so the last index is also the last tab to be built.
                if (numeroAulaMax == this.numeroAulas) {
                    ActivityFaltaAluno.listViewCarregado = true;

                    //PERGUNTAR SE QUER EDITAR O CONTEUDO DA AULA (SE FOR APP DO DOCENTE SO PODE SER NO MESMO DIA DA AULA)
                    if (!this.permitirLancamento && this.permitirLancamentoConteudo)//SO PERMITE EDITAR O CONTEUDO (N FALTAS)
                    {
                        // Yes opens the confirmation screen in content mode with the current
                        // absences.
                        DialogInterface.OnClickListener handlerSim = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Intent intent = new Intent(activity, ActivityFaltaConfirmacao.class);
                                intent.putExtra("lista", listaJSON);
                                intent.putParcelableArrayListExtra("faltas", faltas);
                                intent.putExtra("latitude", latitudeCampus);
                                intent.putExtra("longitude", longitudeCampus);
                                intent.putExtra("raioDistancia", raioDistanciaCampus);
                                intent.putExtra("tipoAula", tipoAula);
                                intent.putExtra("Operacao", "C");
                                startActivityForResult(intent, 1);
                            }
                        };

                        // No only repeats the allowed time window.
                        DialogInterface.OnClickListener handlerNao = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Utils.showMessageBox(activity, "Atenção", mensagemHorario, false, false);
                            }
                        };
                        Utils.showConfirmBox(activity, "Atenção", "O lançamento de faltas só é permitido no dia da aula. Deseja editar o contéudo da aula?", handlerSim, handlerNao);
                    }
                }
            }
            // Progress is hidden after every lesson, including failed ones.
            Utils.exibirProgress(progressBar,false);
        }
        catch (Exception ex)
        {
            Utils.showMessageBox(this,"","",false,false);
        }


    }

    private void GerarTab(ListView ls, List<ItemFaltaAluno> items, int numeroAula, String tabItemText)
    {
        String _tag;

        // Tag for the tab at this index; indices above 3 get an empty tag.
        switch (numeroAula)
        {
            case 0:
                _tag="TAB_TAG_1";
                break;
            case 1:
                _tag="TAB_TAG_2";
                break;
            case 2:
                _tag="TAB_TAG_3";
                break;
            case 3:
                _tag="TAB_TAG_4";
                break;
            default:
                _tag="";
        }

        // Scroll listener aligns the other lessons' lists with this one when scrolling stops.
        ls.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;

            private void isScrollCompleted() {
                // Runs only once the list is idle and shows rows, so flings in progress are not
                // chased.
                if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE)
                {
                    View v = ls.getChildAt(0);
                    // Offset of the first visible row's top edge, negative when it is partly
                    // scrolled off; used with its position to copy the exact scroll.
                    int y = (v == null) ? 0 : v.getTop();
                    NivelarListViews(numeroAula, this.currentFirstVisibleItem, y);
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                this.currentScrollState=scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                this.currentFirstVisibleItem=firstVisibleItem;
                this.currentVisibleItemCount=visibleItemCount;
            }
        });


        TabHost.TabSpec spec = myTabHost.newTabSpec(_tag);
        spec.setIndicator(tabItemText);
        spec.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                // The adapter is attached when the tab's content is first created, reading the
                // items list as it is then.
                AdapterFaltaAluno adapter = new AdapterFaltaAluno(activity.getBaseContext(), items);
                ls.setAdapter(adapter);
                return ls;
            }
        });
        myTabHost.addTab(spec);
    }

    private void NivelarListViews(int numeroAula, int firstVisibleItem, int y)
    {

        // Moves every other lesson's list to the given position; a list whose items are empty is
        // skipped, as its ListView may not exist.
        switch (numeroAula)
        {
            case 0:
                if (items2.size()>0)
                    ls2.setSelectionFromTop(firstVisibleItem, y);

                if (items3.size()>0)
                    ls3.setSelectionFromTop(firstVisibleItem, y);

                if (items4.size()>0)
                    ls4.setSelectionFromTop(firstVisibleItem, y);

                break;
            case 1:
                if (items1.size()>0)
                    ls1.setSelectionFromTop(firstVisibleItem, y);

                if (items3.size()>0)
                    ls3.setSelectionFromTop(firstVisibleItem, y);

                if (items4.size()>0)
                    ls4.setSelectionFromTop(firstVisibleItem, y);

                break;

            case 2:
                if (items1.size()>0)
                    ls1.setSelectionFromTop(firstVisibleItem, y);

                if (items2.size()>0)
                    ls2.setSelectionFromTop(firstVisibleItem, y);

                if (items4.size()>0)
                    ls4.setSelectionFromTop(firstVisibleItem, y);

                break;

            case 3:
                if (items1.size()>0)
                    ls1.setSelectionFromTop(firstVisibleItem, y);

                if (items2.size()>0)
                    ls2.setSelectionFromTop(firstVisibleItem, y);

                if (items3.size()>0)
                    ls3.setSelectionFromTop(firstVisibleItem, y);

                break;
        }
    }

    public static void RegistrarPresencaFaltaTodos(View switchSet)
    {
        try
        {
            // Ignored until all tabs are built, because the lists and alunos are not complete
            // before that.
            if (ActivityFaltaAluno.listViewCarregado)
            {
                SwitchCompat sw = (SwitchCompat) switchSet;
                // Checked means present.
                boolean presenca = sw.isChecked();


                // The first lesson's scroll position is reused for every list after redrawing.
                ListView ls=ls1;

                int firstVisibleItem = ls.getFirstVisiblePosition();
                View v = ls.getChildAt(0);
                int y = (v == null) ? 0 : v.getTop();

                // Starts from an empty list: on "present" nobody stays absent, on "absent" each
                // student gets one entry per lesson, so 2 lessons and 30 students give 60 entries.
                faltas=new ArrayList<>();
                int numeroAula=0;
                for (String item : aulas)
                {
                    for(String idAluno:alunos)
                    {
                        if (!presenca)
                        {
                            Falta _falta = new Falta(item, idAluno);
                            faltas.add(_falta);
                        }

                        // Redraws the student's row in this lesson's list and keeps the scroll
                        // offset.
                        AtualizarListView(numeroAula,idAluno,presenca,firstVisibleItem,y);
                    }
                    numeroAula++;
                }
            }
        }catch (Exception ex){Utils.showMessageBox(staticActivity,"","",false,false);}
    }

    public void AplicarTodas(View check)
    {
        CheckBox ckb=(CheckBox)check;
        // Later row toggles read this flag to decide whether they affect one lesson or all.
        aplicarTodas=ckb.isChecked();
    }

    public static void RegistrarFalta(View v) {
        try
        {
            if (ActivityFaltaAluno.listViewCarregado)
            {
                SwitchCompat sw = (SwitchCompat) v;
                boolean presenca = sw.isChecked();
                String codigoAluno = "";
                // The switch sits two levels below the row LinearLayout, which holds hidden text
                // views with the student's and lesson's codes.
                TextView txt = ((LinearLayout) v.getParent().getParent()).findViewById(R.id.txtFaltaCodigoAluno);
                TextView txtAula = ((LinearLayout) v.getParent().getParent()).findViewById(R.id.txtFaltaCodigoAula);


                // One level further up is the ListView of the tab, whose scroll position is kept
                // after redrawing.
                ListView ls = (ListView) v.getParent().getParent().getParent();

                int firstVisibleItem = ls.getFirstVisiblePosition();
                View _v = ls.getChildAt(0);
                int y = (_v == null) ? 0 : _v.getTop();


                // A row without the student code view changes nothing.
                if (txt != null) {
                    codigoAluno = txt.getText().toString();
                    String _listaAula = txtAula.getText().toString();
                    int numeroAula=-1;


                    // Single-lesson mode: only this row's lesson changes.
                    if (!ActivityFaltaAluno.aplicarTodas) {
                        int indexFalta = -1;
                        // Looks for an existing entry for this lesson and student; at most one is
                        // expected.
                        for (int i = 0; i < faltas.size(); i++) {
                            Falta falta = faltas.get(i);
                            if (falta.Aula.equals(_listaAula) && falta.Matricula.equals(codigoAluno)) {
                                indexFalta = i;
                                break;
                            }
                        }

                        // Present removes the entry if any; absent adds one only when missing, so
                        // no duplicates build up.
                        if (presenca) {
                            if (indexFalta > -1) {
                                ActivityFaltaAluno.faltas.remove(indexFalta);
                            }
                        } else {
                            if (indexFalta == -1) {
                                Falta _falta = new Falta(_listaAula, codigoAluno);
                                ActivityFaltaAluno.faltas.add(_falta);
                            }
                        }

                        // Finds the tab index of this lesson from its position in aulas; -1 skips
                        // the redraw.
                        for(int i=0;i<aulas.size();i++) {
                            if (aulas.get(i).equals(_listaAula)) {
                                numeroAula =i;
                                break;
                            }
                        }

                        if (numeroAula>=0)
                            AtualizarListView(numeroAula,codigoAluno,presenca,firstVisibleItem,y);
                    } else {
                        // All-lessons mode: drop every entry of this student first; i-- keeps the
                        // loop from skipping the element that shifts into the removed slot.
                        for (int i = 0; i < ActivityFaltaAluno.faltas.size(); i++) {
                            if (ActivityFaltaAluno.faltas.get(i).Matricula.equals(codigoAluno)) {
                                ActivityFaltaAluno.faltas.remove(i);
                                i--;
                            }
                        }

                        // Then absent adds one entry per lesson, so 3 lessons give 3 entries for
                        // this student.
                        if (!presenca) {
                            for (String item : aulas) {
                                Falta _falta = new Falta(item, codigoAluno);
                                ActivityFaltaAluno.faltas.add(_falta);
                            }
                        }

                        // Redraws the student's row in every lesson's list.
                        for(int i=0;i<aulas.size();i++) {
                            AtualizarListView(i,codigoAluno,presenca,firstVisibleItem,y);
                        }
                    }
                }
            }
            else{
                // Before loading ends, the switch is put back so the row does not show an unsaved
                // change.
                SwitchCompat switchFalta =(SwitchCompat) v;
                switchFalta.setChecked(!switchFalta.isChecked());
            }
        }catch (Exception ex){Utils.showMessageBox(staticActivity,"","",false,false);}
    }

    private static void AtualizarListView(int numeroAula, String codigoAluno, boolean presenca, int firstVisibleItem, int y)
    {

        try
        {
            // Chooses the lesson's list and model; an index outside 0 to 3 changes no list.
            switch (numeroAula)
            {
                case 0:
                    AtualizaAdapter(ls1,items1,numeroAula,codigoAluno,presenca,firstVisibleItem,y);
                    break;

                case 1:
                    AtualizaAdapter(ls2,items2,numeroAula,codigoAluno,presenca,firstVisibleItem,y);
                    break;

                case 2:
                    AtualizaAdapter(ls3,items3,numeroAula,codigoAluno,presenca,firstVisibleItem,y);
                    break;

                case 3:
                    AtualizaAdapter(ls4,items4,numeroAula,codigoAluno,presenca,firstVisibleItem,y);
                    break;
            }

            // Re-aligns every non-empty list to the same scroll position after the redraw.
            if (items1.size() > 0)
                ls1.setSelectionFromTop(firstVisibleItem, y);

            if (items2.size() > 0)
                ls2.setSelectionFromTop(firstVisibleItem, y);

            if (items3.size() > 0)
                ls3.setSelectionFromTop(firstVisibleItem, y);

            if (items4.size() > 0)
                ls4.setSelectionFromTop(firstVisibleItem, y);

        }
        catch (Exception ex)
        {
            Utils.showMessageBox(staticActivity,"","",false,false);
        }
    }

    private static void AtualizaAdapter(ListView ls,List<ItemFaltaAluno> lista,int numeroAula, String codigoAluno, boolean presenca, int firstVisibleItem, int y)
    {
        try
        {
            // Updates the first row with this student's code; the model stores "absent", the
            // inverse of the switch.
            for (int i=0;i<lista.size();i++)
            {
                ListItemFaltaAluno item=(ListItemFaltaAluno)lista.get(i);
                if (item.get_CodigoAluno().equals(codigoAluno))
                {
                    item.set_Falta(!presenca);
                    lista.set(i,item);
                    break;
                }
            }

            // A new adapter redraws the list; setting it resets the scroll, which the calls below
            // restore.
            AdapterFaltaAluno adapter = new AdapterFaltaAluno(staticActivity.getBaseContext(), lista);
            ls.setAdapter(adapter);

            if (items1.size()>0)
                ls1.setSelectionFromTop(firstVisibleItem, y);

            if (items2.size()>0)
                ls2.setSelectionFromTop(firstVisibleItem, y);

            if (items3.size()>0)
                ls3.setSelectionFromTop(firstVisibleItem, y);

            if (items4.size()>0)
                ls4.setSelectionFromTop(firstVisibleItem, y);
        }catch (Exception ex){}
    }

    private void Carregar(int indiceAula, String listaAula, String descricaoAula) {
        try {

            // Progress stays on until MontarLista hides it for this lesson.
            Utils.exibirProgress(progressBar, true);

            final int _indiceAula=indiceAula;
            final String _listaAula=listaAula;
            final String _descricaoAula=descricaoAula;

            new AsyncTask<Void, Void, Void>()
            {
                // Copy of this lesson's outcome, since statusProcesso is shared by all lesson
                // tasks.
                int statusAula;

                @Override
                protected void onPreExecute()
                {
                }

                @Override
                protected Void doInBackground(Void... param)
                {
                    try
                    {
                        boolean isOk=false;
                        HashMap<String,String> parms = new HashMap<>();
                        parms.put("disciplina", disciplina);
                        parms.put("turma",turma);
                        parms.put("ano",ano);
                        parms.put("semestre", semestre);
                        // The lesson's "Lista" value selects which lesson's students the server
                        // returns.
                        parms.put("lista", _listaAula);

                        String urlServicos = Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/ObterAlunosAula";

                        String strResponse = Data.chamadaComSessao(activity,urlServicos,parms);
                        if (strResponse!=null && !strResponse.equals(""))
                        {
                            // A plain "INVALID_SESSION" body means the session expired.
                            if (strResponse.equals("INVALID_SESSION"))
                                statusProcesso=1;
                            else {

                                JSONObject jObj = new JSONObject(strResponse);
                                isOk = jObj.getBoolean("isOk");

                                if (isOk)
                                {
                                    // Key material comes from the stored token: decrypted, with
                                    // characters 3 to 18 (16 characters) as the vector and its
                                    // SHA256 at length 32 as the key.
                                    Seguranca seguranca = new Seguranca();
                                    String _tokenId = ((Docente) activity.getApplication()).getTokenId();
                                    _tokenId = seguranca.Decrypt(_tokenId);
                                    String _vetorInicializacao = _tokenId.substring(3, 19);
                                    String chaveCriptografia = Seguranca.SHA256(_tokenId, 32);

                                    // The "result" field is encrypted; its decrypted text is JSON
                                    // with its own "result" array of students.
                                    String strJson = seguranca.Decrypt(jObj.getString("result"), chaveCriptografia, _vetorInicializacao);
                                    JSONObject jsonObjResult = new JSONObject(strJson);


                                    JSONArray jsonArray = jsonObjResult.getJSONArray("result");
                                    if (jsonArray.length() > 0)
                                    {

                                        for (int i = 0; i < jsonArray.length(); i++)
                                        {
                                            JSONObject ob = jsonArray.getJSONObject(i);
                                            // Students flagged absent on the server start with an
                                            // entry in faltas for this lesson.
                                            boolean _falta = ob.getBoolean("FaltaAula");

                                            if (_falta)
                                            {
                                                Falta falta = new Falta(_listaAula, ob.getString("Matricula"));
                                                ActivityFaltaAluno.faltas.add(falta);
                                            }

                                            // Each student becomes a row in this lesson's list;
                                            // only lesson 0 also records Matriculas in alunos.
                                            switch (_indiceAula) {
                                                case 0:
                                                    items1.add(new ListItemFaltaAluno(ob.getString("Matricula"), ob.getString("Nome"), ob.getBoolean("FaltaAula"), ob.getString("Faltas"), _listaAula, permitirLancamento));
                                                    alunos.add(ob.getString("Matricula"));
                                                    break;

                                                case 1:
                                                    items2.add(new ListItemFaltaAluno(ob.getString("Matricula"), ob.getString("Nome"), ob.getBoolean("FaltaAula"), ob.getString("Faltas"), _listaAula, permitirLancamento));
                                                    break;

                                                case 2:
                                                    items3.add(new ListItemFaltaAluno(ob.getString("Matricula"), ob.getString("Nome"), ob.getBoolean("FaltaAula"), ob.getString("Faltas"), _listaAula, permitirLancamento));
                                                    break;

                                                case 3:
                                                    items4.add(new ListItemFaltaAluno(ob.getString("Matricula"), ob.getString("Nome"), ob.getBoolean("FaltaAula"), ob.getString("Faltas"), _listaAula, permitirLancamento));
                                                    break;
                                            }
                                        }
                                        // Success needs at least one student; an empty array
                                        // counts as no data, code 5.
                                        statusProcesso=0;
                                    }
                                    else
                                        statusProcesso=5;
                                }
                                else
                                {
                                    // A rejected call with "INVALID_SESSION" in result means an
                                    // expired session; any other rejection is an error, code 3.
                                    String erro = "";
                                    if (jObj.has("result"))
                                    {
                                        erro=jObj.getString("result");

                                        if (erro.equals("INVALID_SESSION"))
                                            statusProcesso=1;
                                        else
                                            statusProcesso=3;
                                    }
                                    else
                                        statusProcesso=3;
                                }
                            }
                        }
                        else
                            statusProcesso=5;
                    }
                    catch (Exception ex) {statusProcesso = 3;}
                    // Saved for onPostExecute, which restores it before building the tab.
                    statusAula = statusProcesso;
                    return null;
                }

                protected void onPostExecute(Void result)
                {
                    // The next lesson's task may have changed statusProcesso since this one ended.
                    statusProcesso = statusAula;
                    MontarLista(_indiceAula, _descricaoAula);
                }
            }.execute();
        }
        catch (Exception ex)
        {
            Utils.showMessageBox(this,"","",false,false);
        }
    }


    private void RegistrarFaltasInova()
    {
        try
        {

            // Send items stay disabled until MostrarResultado, so the same absences are not posted
            // twice.
            HabilitarDesabilitarBotaoEnviar(false);

            // The request body is built as text in the shape {"chamada":{"aula":[...]}} with one
            // object per lesson.
            String json="{ \"chamada\": {\"aula\": [";

            JSONArray jsonArray = new JSONObject(this.listaJSON).getJSONArray("Aulas");

            for (int i = 0; i < jsonArray.length(); i++)
            {
                String comentarios = jsonArray.getJSONObject(i).getString("Comentarios");
                // "cod_aula" is written unquoted, so CodigoAula must be numeric text; a
                // "Comentarios" value of the text null is sent as an empty string.
                json+="{\"cod_aula\": " + jsonArray.getJSONObject(i).getString("CodigoAula") + ", " +
                                    "\"plano_did\": \"" + Utils.escaparJson(jsonArray.getJSONObject(i).getString("PlanoDidatico")) + "\", "+
                                    "\"conteudo\": \"" + Utils.escaparJson(comentarios.equals("null") ? "" : comentarios) + "\", "+
                                    "\"aluno\": [";
                // The comma goes before every student of this lesson but its first.
                String separador = "";
                for (int j = 0; j < ActivityFaltaAluno.faltas.size(); j++)
                {
                    Falta fl=faltas.get(j);
                    // Only absent students are listed; for lessons A and B with one entry (A,
                    // 123), A gets [{ "id": "123"}] and B gets [].
                    if (fl.Aula.equals(jsonArray.getJSONObject(i).getString("Lista")))
                    {
                            json += separador + "{ \"id\": \"" + fl.Matricula + "\"}";
                            separador = ", ";
                    }
                }

                json+="]";
                // A comma follows every lesson object but the last.
                json+="}"+ ((i == jsonArray.length()-1) ? "" : ", ");
            }

            json+="]}}";
            // Each run of CR or LF characters becomes the two-character escape \n, so the JSON
            // strings carry no raw line breaks.
            json=json.replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n");
            final String param=json;



            // Progress is hidden again in MostrarResultado.
            Utils.exibirProgress(progressBar, true);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... param2) {
                    try {

                        HashMap<String,String> parms = new HashMap<>();
                        Seguranca seguranca = new Seguranca();
                        String _tokenId = ((Docente)activity.getApplication()).getTokenId();
                        _tokenId = seguranca.Decrypt(_tokenId);
                        // Same key derivation as the student fetch: vector from characters 3 to 18
                        // of the decrypted token, key from its SHA256 at length 32.
                        String _vetorInicializacao = _tokenId.substring(3, 19);
                        _tokenId=Seguranca.SHA256(_tokenId,32);

                        // The whole body is encrypted and posted as the single "json" parameter.
                        parms.put("json", seguranca.Encrypt(param,_tokenId,_vetorInicializacao));

                        // Cleared so an earlier rejection does not show after a success.
                        mensagem="";

                        String urlServicos = Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/RegistrarFaltas";
                        String strResponse = Data.chamadaComSessao(activity,urlServicos,parms);

                        if (strResponse!=null && !strResponse.equals(""))
                        {
                            if (strResponse.equals("INVALID_SESSION"))
                                statusProcesso=1;
                            else
                            {
                                JSONObject jObj = new JSONObject(strResponse);
                                // An accepted call is a success unless its result reads
                                // "INVALID_SESSION".
                                if (jObj.getBoolean("isOk"))
                                {
                                    if (jObj.has("result"))
                                    {
                                        if (jObj.getString("result").equals("INVALID_SESSION"))
                                            statusProcesso=1;
                                        else
                                            statusProcesso=0;
                                    }
                                    else
                                        statusProcesso=0;
                                }
                                else
                                {
                                    // A rejection with a server message keeps code 0;
                                    // MostrarResultado then shows the message instead of success.
                                    statusProcesso=0;
                                    mensagem=jObj.getString("Mensagem");
                                }
                            }
                        }
                        else
                            statusProcesso=3;
                    }
                    catch (Exception ex) {statusProcesso=3;}

                    return null;
                }

                protected void onPostExecute(Void result) {
                    // Runs on the main thread, so the dialogs and menu can be updated there.
                    MostrarResultado();
                }
            }.execute();
        }
        catch (Exception ex) {Utils.showMessageBox(this,"","",false,false);}
    }


    /*
    *
    *The ActivityCompat.requestPermissions() method shows the system permission dialog and invokes your onRequestPermissionsResult() callback method
    * */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 999 is the location permission request made in CarregarLocal and
        // startLocationUpdates.
        if (requestCode == 999)
        {
            for (String permission : permissions)
            {
                // Rationale still wanted means plain denial: explain. Granted: read the location.
                // Otherwise, denied for good: leave through Utils.returnTo with "APP_PERMISSION".
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    Utils.showMessageBox(activity, "Local não encontrado", "Para utilizar esta funcionalidade é necessário ativar a localização.", false, true);
                else if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
                    CarregarLocal();
                else
                    Utils.returnTo(activity, "APP_PERMISSION");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 1 is the confirmation screen; its extras decide where to return to.
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("FALTA"))
                    Utils.returnTo(activity, "FALTA");
                if (data.hasExtra("AUTHENTICATION"))
                    Utils.returnTo(activity, "AUTHENTICATION");
            }
        }
        else if (requestCode == 999)
        {
            // Code 999 here is the location settings dialog opened from CarregarLocalizacao, not
            // the permission request, which has its own callback.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    //SUCESSO
                    mRequestingLocationUpdates=true;
                    break;

                case Activity.RESULT_CANCELED:
                    // Declining the settings change offers the system location settings; both
                    // buttons close this screen.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle("Atenção").setMessage("O lançamento de faltas necessita da localização. Por favor habilite o GPS.");
                    dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            activity.finish();
                        }
                    });

                    dialog.setPositiveButton("Ir para configurações", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                            activity.finish();
                        }
                    });
                    dialog.show();

                    mRequestingLocationUpdates=false;
                    break;
            }
        }
    }

    private void MostrarResultado()
    {
        try
        {
            // Progress off and send items back on, whatever the outcome.
            Utils.exibirProgress(progressBar,false);
            HabilitarDesabilitarBotaoEnviar(true);

            if (this.statusProcesso == 5 || this.statusProcesso==3 || this.statusProcesso==1)
                Utils.tratarInconsitencia(activity,this.statusProcesso);
            else
            {
                // Empty message means accepted: a dialog that cannot be dismissed leads back with
                // "FALTA".
                if (this.mensagem.isEmpty())
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setMessage("Faltas registradas com sucesso.").setTitle("Atenção");
                    dialog.setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    Utils.returnTo(activity, "FALTA");
                                }
                            }).show();
                }
                else
                    Utils.showMessageBox(activity, "Atenção", this.mensagem, false, false);
            }
        }
        catch (Exception ex)
        {
            Utils.showMessageBox(this,"","",false,false);
        }
    }

    private void HabilitarDesabilitarBotaoEnviar(boolean habilitar)
    {

        // Unlike ExibirMenu, this changes neither icon nor checkbox and ignores the content-edit
        // override.
        if (this.menu!=null)
        {
            MenuItem item = menu.findItem(R.id.btn_enviar_faltas);
            if (item!=null)
                item.setEnabled(habilitar);

            item = menu.findItem(R.id.btn_enviar_faltas_imagem);
            if (item!=null)
                item.setEnabled(habilitar);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menuSet)
    {
        // Stored before ExibirMenu, which needs it.
        this.menu=menuSet;
        getMenuInflater().inflate(R.menu.menu_faltas, menu);
        // Starting state follows whether entry is allowed; location results may change it later.
        ExibirMenu(permitirLancamento);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();

        // Both send items do the same thing.
        if (id == R.id.btn_enviar_faltas) {
            ConfirmarFaltas();
            return true;
        }
        else if (id == R.id.btn_enviar_faltas_imagem) {
            ConfirmarFaltas();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean isGooglePlayServicesAvailable(Activity activity)
    {
        //VALIDA SE O GOOGLE PLAY SERVICES ESTA DISPONIVEL NO APARELHO
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Any status other than SUCCESS returns false; when the user can fix it, Play services
        // shows its dialog, request code 2404.
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS)
        {
            if(googleApiAvailability.isUserResolvableError(status))
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();

            return false;
        }

        return true;
    }
///////////////////////////////////////////////***/ CICLO DE VIDA DA ACTIVITY/***////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPause()
    {
        super.onPause();
        // Updates are stopped only when they were wanted, matching onResume.
        if (mRequestingLocationUpdates)
            stopLocationUpdates();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Updates restart each time the screen returns while the flag is set.
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The static fields would keep this closed screen and its lists; a newer screen keeps its own.
        if (staticActivity == this) {
            staticActivity = null;
            ls1=null; ls2=null; ls3=null; ls4=null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back by updateValuesFromBundle when the screen is recreated.
        outState.putBoolean("REQUESTING_LOCATION_UPDATES_KEY", mRequestingLocationUpdates);
        super.onSaveInstanceState(outState);
    }



    ///////////////////////////////////////CONTROLE DA LOCALIZACAO/////////////////////////////////////////

    private void startLocationUpdates() {
        // Without permission, it asks again only when no explanation is due; with permission,
        // fixes go to mLocationCallback per mLocationRequest.
        try {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 999);
                    }
                } else {
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                }
            }
            catch (Exception ex){ Log.e("ERRO",ex.getMessage());}
    }

    private void stopLocationUpdates() {
        // Detaches the same callback that startLocationUpdates registered.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    private void updateValuesFromBundle(Bundle savedInstanceState)
    {
        // Older states without the key leave the flag as set in onCreate.
        if (savedInstanceState.keySet().contains("REQUESTING_LOCATION_UPDATES_KEY"))
            mRequestingLocationUpdates = savedInstanceState.getBoolean("REQUESTING_LOCATION_UPDATES_KEY");
    }

//////////////////////////////////////////VALIDAÇÃO DE APPS FAKE LOCATION//////////////////////////////////////////////////////////

    /**
     * Get list of mocking apps.
     *
     * @param context
     * @return List of information of mocking apps.
     */
    public static List<String> getListOfFakeLocationApps(Context context)
    {
        // Starts from running non-system packages and keeps only those requesting mock-location
        // permission.
        List<String> runningApps = getRunningApps(context, false);

        // Walking backward lets removal go on without skipping elements.
        for (int i=runningApps.size()-1; i>=0; i--)
        {
            if (hasAppPermission(context, runningApps.get(i), "android.permission.ACCESS_MOCK_LOCATION"))
                continue;
            runningApps.remove(i);
        }

        return runningApps;
    }

    /**
     * Get list of running apps.
     *
     * @param context
     * @param includeSystemApps
     *            If true, includes the system apps and, if false, does not.
     * @return List of information of running apps.
     */
    public static List<String> getRunningApps(Context context, boolean includeSystemApps) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<String> packageList = new ArrayList<>();
        // Packages come from three sources: process package lists, top activities of tasks and
        // running services.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            String[] packages = process.pkgList;
            for (String aPackage : packages) {
                packageList.add(aPackage);
            }
        }

        try
        {
            // The task query sits in its own try, so a failure there keeps the other sources.
            List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(1000);
            for (ActivityManager.RunningTaskInfo task : taskList)
                packageList.add(task.topActivity.getPackageName());
        }
        catch (Exception e) { e.printStackTrace(); }


        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(1000);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : list)
            packageList.add(runningServiceInfo.service.getPackageName());


        // A HashSet drops duplicates across sources; the result order is not kept.
        List<String> result = new ArrayList<String>(new HashSet<String>(packageList));

        // System packages are dropped when includeSystemApps is false, walking backward for
        // removal.
        if (!includeSystemApps)
            for (int i=result.size()-1; i>=0; i--)
                if (isSystemPackage(context, result.get(i)))
                    result.remove(i);

        return result;
    }

    /**
     * Does the package have the permission.
     *
     * @param context
     * @param packageName
     * @param permission
     *            The name of the permission.
     * @return Does the package have the permission.
     */
    public static boolean hasAppPermission(Context context, String packageName, String permission)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // Checks the permissions the app declares, not whether they are granted; a null array
            // or an unknown package gives false.
            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions != null)
                for (String appPermission : requestedPermissions)
                    if (appPermission.equals(permission))
                        return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Is it the system package?
     *
     * @param context
     * @param packageName
     * @return Is it the system package?
     */
    public static boolean isSystemPackage(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // A package is a system one when its FLAG_SYSTEM bit is set.
            return ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package counts as not system, so getRunningApps keeps it.
            return false;
        }
    }
}
