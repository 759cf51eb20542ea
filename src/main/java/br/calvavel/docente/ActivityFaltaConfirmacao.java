/*
 * Shows the lessons of one attendance or content entry for confirmation and sends them to the
 * teacher service. onCreate fills the static chamada list from the intent's "lista" JSON and its
 * "faltas" parcelables, matching each absence to a lesson by its Lista value, and binds the list
 * to the ListView. While validarLocalizacao is set, the location client feeds _location into
 * VerificarLocalizacao, which enables the send menu items only inside raioDistanciaCampus metres
 * of the campus point and only when no running non-system app requests mock location.
 * ConfirmarFaltas builds the JSON, encrypts and posts it on an AsyncTask that sets statusProcesso
 * and mensagem, and MostrarResultado reports the outcome on the UI thread. The static activity
 * field, set in onCreate, is used by the callbacks and static helpers.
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
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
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
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFaltaConfirmacao extends AppCompatActivity {

    /**
     * Static, so it is shared with AtualizarChamada and the adapter; onCreate clears and rebuilds
     * it, and every entry is a ListItemFaltaConfirmacao, which the code relies on when it casts
     * entries back by index.
     */
    static List<ItemFaltaConfirmacao> chamada = new ArrayList<ItemFaltaConfirmacao>();
    /**
     * Current instance, assigned first in onCreate; dialogs, permission requests and finish()
     * calls inside callbacks and static methods go through it.
     */
    static Activity activity;

    ListView listView;
    /**
     * Reply text from the server; MostrarResultado treats an empty value as success and shows any
     * other value to the user.
     */
    String mensagem;
    /**
     * Outcome of the last send: 0 means the reply was read, 1 an invalid session and 3 a failed or
     * empty call; 1, 3 and 5 are passed to Utils.tratarInconsitencia.
     */
    int statusProcesso;
    ProgressBar progressBar;
    /**
     * "F" sends the absent students to RegistrarFaltas; any other value sends only the content to
     * RegistrarConteudo, with an empty aluno array.
     */
    String operacao;
    String tipoAula;
    /**
     * Radius in metres, parsed with Double.parseDouble and compared with Location.distanceTo,
     * which also returns metres.
     */
    String raioDistanciaCampus;
    /**
     * Set in onCreateOptionsMenu; until then it is null, so the menu helpers do nothing.
     */
    Menu menu;

    /**
     * Campus coordinates as decimal-degree strings from the intent; a null or non-numeric value
     * makes VerificarLocalizacao throw, and the error is only logged.
     */
    String latitudeCampus;
    String longitudeCampus;
    /**
     * Device position shared by the last-known lookup and the update callback; both copy
     * coordinates into this one object, so it must exist before either runs.
     */
    Location _location;

    private FusedLocationProviderClient mFusedLocationClient;
    LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;

    /**
     * Gate for all location checks in onCreate; when false, permitirLancamento is set true and no
     * location work starts.
     */
    boolean validarLocalizacao = false;
    ArrayList<Falta> faltasArray = new ArrayList<Falta>();

    /**
     * Enabled state applied to the send items when the menu is first created; later location
     * checks change the items directly.
     */
    boolean permitirLancamento = false;

    /**
     * Decides whether onResume starts and onPause stops location updates; it is saved in
     * onSaveInstanceState.
     */
    boolean mRequestingLocationUpdates = false;

    /**
     * Copies the text of a row's plan field into the chamada entry whose lesson code matches the
     * code shown in that row; an empty field gets an error hint, but the loop still runs.
     */
    public static void AtualizarChamada(View view)
    {
        EditText editFaltaPlanoDidatico = view.findViewById(R.id.editFaltaPlanoDidatico);
        TextView txtFaltaConfirmCodigoAula = view.findViewById(R.id.txtFaltaConfirmCodigoAula);

        if(editFaltaPlanoDidatico.getText().toString().isEmpty())
        {
            editFaltaPlanoDidatico.setError("Por favor preencha o campo.");
        }

        for(int i=0; i < chamada.size(); i++)
        {
            ListItemFaltaConfirmacao listItem = (ListItemFaltaConfirmacao) chamada.get(i);

            if(listItem.get_CodigoAula().equals(txtFaltaConfirmCodigoAula.getText()))
            {
                listItem.setComentarios(editFaltaPlanoDidatico.getText().toString());

                chamada.set(i, listItem);
            }
        }
    }

    /**
     * Needs fine location permission. Without it, it asks, explaining first when Android says a
     * rationale is due (Cancelar finishes the activity). Request code 999 routes the answer to
     * onRequestPermissionsResult, which calls this method again once permission is granted. With
     * permission, it watches GPS status and reads the last known location once to run
     * VerificarLocalizacao.
     */
    private void CarregarLocal() {
        try {

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(ActivityFaltaConfirmacao.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog.Builder(ActivityFaltaConfirmacao.this)
                            .setMessage("Para enviar faltas é necessário autorizar o acesso à sua localização.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                            999);
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(ActivityFaltaConfirmacao.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            999);
                }
            } else {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Only GPS_EVENT_STOPPED acts, disabling sending; the start event does nothing, so
                // the items come back only through a later VerificarLocalizacao.
                lm.addGpsStatusListener(new GpsStatus.Listener() {

                    @Override
                    public void onGpsStatusChanged(int event) {
                        switch (event) {

                            case GpsStatus.GPS_EVENT_STARTED:
                                break;

                            case GpsStatus.GPS_EVENT_STOPPED:

                                Utils.showMessageBox(activity, "Atenção",
                                        "O lançamento de faltas necessita da localização. Por favor habilite o GPS.",
                                        false,
                                        false);

                                ExibirMenu(false);

                                break;
                        }
                    }
                });

                // Requires mFusedLocationClient and _location, both created by CarregarLocalizacao
                // before it calls this method.
                Task<Location> locationResult = mFusedLocationClient.getLastLocation();
                locationResult.addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();

                            // Coordinates are copied into the shared _location rather than
                            // replacing it, so VerificarLocalizacao always reads the same object;
                            // a null last location leaves the menu as it is.
                            _location.setLatitude(latitude);
                            _location.setLongitude(longitude);

                            VerificarLocalizacao();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e("ERRO", e.getMessage());
        }
    }

    /**
     * Sets up the location client, _location, a high-accuracy request and its callback, then
     * checks the device's location settings. A resolvable settings failure opens the system dialog
     * with code 999, and the user's answer comes back in onActivityResult. The callback built here
     * is registered later by startLocationUpdates from onResume.
     */
    private void CarregarLocalizacao() {
        try {
            _location = new Location("");
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // Runs before mLocationRequest exists; CarregarLocal only needs the client and
            // _location, which are already created.
            CarregarLocal();

            mLocationRequest = new LocationRequest();
            // Configures the request created just above; it must run before the request is added
            // to the settings builder.
            createLocationRequest();

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            SettingsClient client = LocationServices.getSettingsClient(this);

            final Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse response) {
                    mRequestingLocationUpdates = true;
                }
            });

            task.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // The flag is set true on failure too; if the user declines the resolution
                    // dialog, onActivityResult sets it back to false.
                    mRequestingLocationUpdates = true;
                    if (e instanceof ResolvableApiException) {
                        try {
                            ResolvableApiException apiException = (ResolvableApiException) e;
                            apiException.startResolutionForResult(activity, 999);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                    }
                }
            });

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Each location in a batch updates _location and reruns the check, so the last
                    // location of the batch decides the menu state.
                    for (Location location : locationResult.getLocations()) {
                        _location.setLatitude(location.getLatitude());
                        _location.setLongitude(location.getLongitude());

                        VerificarLocalizacao();
                    }
                }
            };
        } catch (Exception e) {
            Log.e("ERRO", e.getMessage());
        }
    }

    /**
     * Sets both send items and swaps the icon; HabilitarDesabilitarBotaoEnviar keeps the icon.
     * Does nothing while the menu is not yet created.
     */
    private void ExibirMenu(boolean exibir)
    {
        if(menu != null)
        {
            MenuItem itemEnviarFaltas = menu.findItem(R.id.btn_enviar_faltas);
            if(itemEnviarFaltas != null)
            {
                itemEnviarFaltas.setEnabled(exibir);
            }

            MenuItem itemEnviarFaltasImagem = menu.findItem(R.id.btn_enviar_faltas_imagem);
            if (itemEnviarFaltasImagem != null) {
                itemEnviarFaltasImagem.setEnabled(exibir);

                if(exibir)
                {
                    itemEnviarFaltasImagem.setIcon(R.mipmap.check_on);
                }else{
                    itemEnviarFaltasImagem.setIcon(R.mipmap.check_off);
                }
            }
        }
    }

    /**
     * Toggles both send items but keeps the current check_on or check_off icon, so a send in
     * progress does not alter what the location check showed.
     */
    private void HabilitarDesabilitarBotaoEnviar(boolean habilitar)
    {
        if(menu != null)
        {
            MenuItem itemEnviarFaltas = menu.findItem(R.id.btn_enviar_faltas);
            if(itemEnviarFaltas != null)
            {
                itemEnviarFaltas.setEnabled(habilitar);
            }

            MenuItem itemEnviarFaltasImagem = menu.findItem(R.id.btn_enviar_faltas_imagem);
            if (itemEnviarFaltasImagem != null) {
                itemEnviarFaltasImagem.setEnabled(habilitar);
            }
        }
    }

    /**
     * Called from onPostExecute on the UI thread. It hides the progress bar and re-enables sending
     * so a failed send can be retried. Status 1, 3 or 5 goes to Utils.tratarInconsitencia.
     * Otherwise an empty mensagem shows a success dialog whose OK calls Utils.returnTo with
     * "FALTA", and any other text is shown as the server's message.
     */
    private void MostrarResultado()
    {
        try {
            //Oculta o progress
            Utils.exibirProgress(progressBar, false);

            HabilitarDesabilitarBotaoEnviar(true);

            //Verifica se ocorreu alguma inconsistencia
            if (statusProcesso == 5 || statusProcesso == 3 || statusProcesso == 1) {
                Utils.tratarInconsitencia(activity, statusProcesso);
            } else {
                if(mensagem.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String msg = "Conteúdo registrado com sucesso.";
                    // Only operacao "F" gets the absences wording; every other operation reports
                    // content registered.
                    if(operacao.equals("F")){
                        msg = "Faltas registradas com sucesso.";
                    }

                    builder.setMessage(msg).setTitle("Atenção");
                    builder.setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.returnTo(activity, "FALTA");
                                }
                            })
                            .show();
                }else{
                    Utils.showMessageBox(activity, "Atenção", mensagem, false, false);
                }
            }
        }
        catch (Exception ex)
        {
            Utils.showMessageBox(this, "", "", false,false);
        }
    }

    /**
     * Compares the distance from the campus point to _location with the radius. Example: radius
     * "200" and a distance of 150.3 m enables the menu, while 250 m shows the toast and disables
     * it. Detected mock-location apps take precedence: a message box is shown and the menu state
     * is left unchanged.
     */
    private void VerificarLocalizacao() {

        try {

            Location _locationCampus = new Location("");
            _locationCampus.setLatitude(Double.parseDouble(latitudeCampus));
            _locationCampus.setLongitude(Double.parseDouble(longitudeCampus));

            double distanciaMetros = _locationCampus.distanceTo(_location);

            //Obtém todos os aplicativos que estão simulando a localização
            List<String> packages = getListOfFakeLocationApps(activity.getBaseContext());

            if(packages.size() > 0)
            {
                Utils.showMessageBox(activity, "Atenção", "Parece que um aplicativo que está simulando sua localização. Desative-o antes de utilizar esta funcionalidade.", false, true);
            }
            else {
                // The bound is inclusive, so a distance exactly equal to the radius still allows
                // sending.
                if(distanciaMetros <= Double.parseDouble(raioDistanciaCampus)){
                    ExibirMenu(true);
                }else{
                    Toast.makeText(activity, "O lançamento de faltas só é permitido nas dependências da FAAP. Deixe o GPS ligado por favor.", Toast.LENGTH_LONG).show();

                    ExibirMenu(false);
                }
            }

        }catch(Exception ex)
        {
            Log.e("ERRO", ex.getMessage());
        }

    }

    /**
     * Reduces the running non-system packages to those whose manifest requests
     * ACCESS_MOCK_LOCATION. It walks backwards so that removing index i does not shift entries not
     * yet visited, and it returns the same list object getRunningApps built.
     */
    public static List<String> getListOfFakeLocationApps(Context context) {

        List<String> runningApps = getRunningApps(context, false);

        for (int i = runningApps.size() - 1; i >= 0; i--) {
            String packageName = runningApps.get(i);

            if (!hasAppPermission(context, packageName, "android.permission.ACCESS_MOCK_LOCATION")) {
                runningApps.remove(i);
            }
        }

        return runningApps;
    }

    /**
     * Gathers package names from running processes, up to 1000 tasks and up to 1000 services. A
     * HashSet removes duplicates and loses order; for example, a package seen as both a process
     * and a service appears once. System packages are then dropped unless includeSystemPackages is
     * true. getRunningTasks has its own try, so a failure there still keeps the process and
     * service names.
     */
    public static List<String> getRunningApps(Context context, boolean includeSystemPackages) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<String> runningApps = new ArrayList<String>();

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            String[] pkgList = runningAppProcessInfo.pkgList;

            for (String pkg : pkgList) {
                runningApps.add(pkg);
            }
        }

        try {
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1000);

            for (ActivityManager.RunningTaskInfo runningTask : runningTasks) {
                runningApps.add(runningTask.topActivity.getPackageName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(1000);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
            runningApps.add(runningServiceInfo.service.getPackageName());
        }

        Set<String> activeProcesses = new HashSet<>(runningApps);

        List<String> activeProcessesList = new ArrayList<>(activeProcesses);

        if (!includeSystemPackages) {
            // Backwards removal keeps indexes of unvisited entries stable.
            for (int i = activeProcessesList.size() - 1; i >= 0; i--) {
                String packageName = activeProcessesList.get(i);

                if (isSystemPackage(context, packageName)) {
                    activeProcessesList.remove(i);
                }
            }
        }

        return activeProcessesList;
    }

    /**
     * True only when the package's requested-permission list contains exactly permissionName. An
     * unknown package leaves packageInfo null, so the empty array is kept and the result is false.
     * The null check handles packages that request no permissions, whose requestedPermissions is
     * null.
     */
    public static boolean hasAppPermission(Context context, String packageName, String permissionName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String[] requestedPermissions = {};
        if (packageInfo != null) {
            requestedPermissions = packageInfo.requestedPermissions;
        }

        if (requestedPermissions != null) {
            for (String requestedPermission : requestedPermissions) {
                if (requestedPermission.equals(permissionName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tests the FLAG_SYSTEM bit of the package's ApplicationInfo. An unknown package returns
     * false, so getRunningApps keeps it in the list.
     */
    public static boolean isSystemPackage(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * With permission, it registers mLocationCallback for mLocationRequest; a null Looper delivers
     * callbacks on the calling thread, here the main thread from onResume. Without permission, it
     * asks again only when no rationale is due and otherwise does nothing here.
     */
    private void startLocationUpdates() {
        try
        {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Solicita novamente a permissão
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            999);
                }
            } else {
                mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback,
                        null /* Looper */);
            }
        }catch(Exception ex)
        {
            Log.e("ERRO", ex.getMessage());
        }
    }

    /**
     * Removes the callback registered in startLocationUpdates; onPause calls this only while
     * mRequestingLocationUpdates is true.
     */
    private void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Restores the flag that onSaveInstanceState wrote under the same key; if the key is absent,
     * the current value stays.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState.keySet().contains("REQUESTING_LOCATION_UPDATES_KEY")) {
            mRequestingLocationUpdates = savedInstanceState.getBoolean(
                    "REQUESTING_LOCATION_UPDATES_KEY");
        }
    }

    /**
     * Validates that every lesson has text, then builds the request JSON and disables sending. It
     * shows progress and runs the encrypted post on an AsyncTask; its result is shown by
     * MostrarResultado.
     */
    public void ConfirmarFaltas()
    {
        // Apaga focus da componente atual
        View viewFocus = this.getWindow().getCurrentFocus();
        if (viewFocus != null) {
            viewFocus.clearFocus();
        }

        // The JSON is built by concatenation: {"chamada":{"aula":[{"cod_aula": code, "plano_did":
        // "...", "conteudo": "...", "aluno": [{"id": "..."}]}]}}. Commas are added between entries
        // and left off after the last one, so two lessons give one comma between their objects.
        String json = "{ \"chamada\": {\"aula\": [";

        for(int i = 0; i < chamada.size(); i++)
        {
            ListItemFaltaConfirmacao item = (ListItemFaltaConfirmacao) chamada.get(i);

            // One empty entry stops the whole send before anything is disabled or posted.
            if(item.get_Comentarios().isEmpty())
            {
                Utils.showMessageBox(activity, "Atenção", "Por favor preencha todos os campos.", false, false);
                return;
            }

            // Escapa barras e aspas digitadas para manter o json valido
            json += "{" +
                    "\"cod_aula\": " + item.get_CodigoAula() + ", " +
                    "\"plano_did\": \"" + Utils.escaparJson(item.get_PlanoDidatico()) + "\", " +
                    "\"conteudo\": \"" + Utils.escaparJson(item.get_Comentarios().equals("null") ? "" : item.get_Comentarios()) + "\", " +
                    "\"aluno\": [";

            // For any operation other than "F", the aluno array stays empty.
            if(operacao.equals("F")) {
                for (int c = 0; c < item.get_Alunos().size(); c++) {
                    String matricula = item.get_Alunos().get(c);

                    json += "{ \"id\": \"" + matricula + "\"}" + (c == item.get_Alunos().size() -1 ? "" : ", ");
                }
            }

            json += "]";

            json += "}" + (i == chamada.size() - 1 ? "" : ", ");
        }

        json += "]}}";

        // Re-enabled in MostrarResultado once the background work ends.
        HabilitarDesabilitarBotaoEnviar(false);

        // Quebras de linha viram o escape \n
        final String param = json.replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n");

        Utils.exibirProgress(progressBar, true);

        try {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected void onPreExecute()
                {
                }

                @Override
                protected Void doInBackground(Void... params)
                {
                    try {
                        HashMap<String, String> passar = new HashMap<>();
                        Seguranca seguranca = new Seguranca();

                        /* Encripta os dados */
                        String _tokenId = seguranca.Decrypt(((Docente)activity.getApplication()).getTokenId());
                        // The 16 characters at indexes 3 to 18 of the decrypted token go to
                        // Encrypt as its third argument, and a 32-length SHA256 of the token is
                        // the key; a token shorter than 19 characters throws here, which leads to
                        // status 3.
                        String _textoSeguranca = _tokenId.substring(3, 19);
                        String key = Seguranca.SHA256(_tokenId, 32);

                        String jsonEncriptado = seguranca.Encrypt(param, key, _textoSeguranca);

                        passar.put("json", jsonEncriptado);

                        // Reset on each send, because MostrarResultado reads an empty mensagem as
                        // success. A null or empty reply is a failure, statusProcesso 3.
                        mensagem = "";

                        String url = Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/";

                        if(operacao.equals("F")){
                            url += "RegistrarFaltas";
                        }else{
                            url += "RegistrarConteudo";
                        }

                        String _retorno = Data.chamadaComSessao(activity, url, passar);

                        // Reply mapping: the raw text "INVALID_SESSION" gives 1; JSON with isOk
                        // true and result "INVALID_SESSION" gives 1; any other JSON with isOk true
                        // gives 0 and keeps mensagem empty. A reply that is not JSON or has no
                        // isOk throws and gives 3.
                        if (_retorno != null && !_retorno.equals("")) {
                            if (_retorno.equals("INVALID_SESSION")) {
                                statusProcesso = 1;
                            } else {
                                JSONObject jObj = new JSONObject(_retorno);

                                // A reply with isOk false carries the text shown to the user.
                                if (!jObj.getBoolean("isOk")) {
                                    statusProcesso = 0;
                                    mensagem = jObj.getString("Mensagem");
                                } else{
                                    if(jObj.has("result")){
                                        if (jObj.getString("result").equals("INVALID_SESSION")) {
                                            statusProcesso = 1;
                                        } else{
                                            statusProcesso = 0;
                                        }
                                    }else{
                                        statusProcesso = 0;
                                    }
                                }
                            }
                        } else {
                            statusProcesso = 3;
                        }
                    } catch (Exception ex)
                    {
                        statusProcesso = 3;
                    }
                    // statusProcesso and mensagem are written here on the background thread and
                    // read by MostrarResultado after onPostExecute.
                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    MostrarResultado();
                }
            }.execute();
        } catch (Exception ex) {
            Utils.showMessageBox(this, "", "", false,false);
        }
    }

    /**
     * Copies the plan text of the clicked row into the next row (index + 1), using the row index
     * held in the txtFaltaConfirmIndice TextView, then focuses that field with the cursor at the
     * end. Any exception, such as a non-numeric index, is ignored and no row changes.
     */
    public void CopiarValor(View view)
    {
        try {
            LinearLayout layoutParent = (LinearLayout) view.getParent();
            EditText editPlanoDidatico = layoutParent.findViewById(R.id.editFaltaPlanoDidatico);
            TextView txtIndice = layoutParent.findViewById(R.id.txtFaltaConfirmIndice);
            int indice = Integer.parseInt(txtIndice.getText().toString());
            View layoutRow = getViewByPosition(indice + 1, listView);
            EditText editPlanoDidaticoRow = layoutRow.findViewById(R.id.editFaltaPlanoDidatico);

            editPlanoDidaticoRow.setText(editPlanoDidatico.getText());
            editPlanoDidaticoRow.requestFocus();
            editPlanoDidaticoRow.setSelection(editPlanoDidaticoRow.getText().length());
        }catch(Exception ex){}
    }

    /**
     * Asks for updates every 4000 ms, accepts them as often as every 2000 ms, at high accuracy; it
     * must run after mLocationRequest is assigned.
     */
    protected void createLocationRequest() {
        mLocationRequest.setInterval(4000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Returns the on-screen child when the position is visible, or else a view newly built by the
     * adapter. Example: first visible 5 with 4 children covers 5 to 8; position 7 gives child 2,
     * and position 9 calls getView with a null convertView.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * True only for ConnectionResult.SUCCESS; a user-resolvable error also shows Google Play
     * services' error dialog with request code 2404, but the method still returns false, so
     * onCreate turns sending off.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if(status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        switch (requestCode) {
            // Code 999 is the one passed to startResolutionForResult; other request codes and
            // result codes are ignored.
            case 999:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The onResume that follows the return from the dialog then starts
                        // updates.
                        mRequestingLocationUpdates = true;
                        break;
                    case Activity.RESULT_CANCELED:
                        mRequestingLocationUpdates = false;

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        String msg = "O lançamento de faltas necessita da localização. Por favor habilite o GPS.";

                        builder.setTitle("Atenção").setMessage(msg);

                        // Both choices finish the activity; the positive one first opens the
                        // system location settings.
                        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            }).setPositiveButton("Ir para configurações", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    activity.finish();
                                }
                            }).show();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_falta_confirm);

        try
        {

            Intent intent = getIntent();

            // Assigned before anything else, because the adapter, callbacks and static helpers
            // read this field.
            activity = this;

            // The list is static, so entries from an earlier screen would remain without this
            // clear.
            chamada.clear();

            Toolbar myToolbar = findViewById(R.id.my_toolbar);

            if(intent != null) {
                String jsonString = intent.getStringExtra("lista");

                // The "lista" extra must hold an "Aulas" array whose elements each have
                // NumeroAula, CodigoAula, Lista, AssuntoAtividade, Comentarios and PlanoDidatico;
                // a missing key throws and ends in the empty message box in the catch.
                JSONObject json = new JSONObject(jsonString);

                faltasArray = intent.getParcelableArrayListExtra("faltas");

                latitudeCampus = intent.getStringExtra("latitude");
                longitudeCampus = intent.getStringExtra("longitude");

                raioDistanciaCampus = intent.getStringExtra("raioDistancia");

                operacao = intent.getStringExtra("Operacao");

                tipoAula = intent.getStringExtra("tipoAula");

                JSONArray jArray = json.getJSONArray("Aulas");

                for(int i = 0; i < jArray.length(); i++) {
                    String item_Aula = "Aula " + jArray.getJSONObject(i).getString("NumeroAula");
                    String item_CodigoAula = jArray.getJSONObject(i).getString("CodigoAula");
                    String item_Lista = jArray.getJSONObject(i).getString("Lista");
                    String item_AssuntoAtividade = jArray.getJSONObject(i).getString("AssuntoAtividade");
                    String item_Comentarios = jArray.getJSONObject(i).getString("Comentarios");
                    String item_Titulo = jArray.getJSONObject(i).getString("PlanoDidatico");

                    // Set inside the loop, so the toolbar shows the PlanoDidatico of the last
                    // lesson.
                    myToolbar.setTitle(item_Titulo);

                    List<String> alunos = new ArrayList<String>();

                    // Collects the registration numbers of absences whose Aula equals this
                    // lesson's Lista. Example: absences for "L1", "L2" and "L1" give two students
                    // for a lesson whose Lista is "L1".
                    for(int x =0; x < faltasArray.size(); x++)
                    {
                        Falta falta = faltasArray.get(x);

                        if(falta.Aula.equals(item_Lista)) {
                            alunos.add(falta.Matricula);
                        }
                    }

                    // Passes index i and the last index, jArray.length() - 1; three lessons pass
                    // 0, 1 and 2 with a last index of 2.
                    chamada.add(new ListItemFaltaConfirmacao(
                            item_CodigoAula,
                            item_Aula,
                            item_Lista,
                            item_AssuntoAtividade,
                            item_Comentarios,
                            i,
                            jArray.length() - 1,
                            item_Titulo,
                            alunos,
                            tipoAula));
                }

                AdapterFaltaConfirmacao adapter = new AdapterFaltaConfirmacao(activity.getBaseContext(), chamada);

                listView = findViewById(R.id.listaPlanoDidatico);
                // Lets the EditText fields inside rows take focus ahead of the row itself, so the
                // plan text can be typed.
                listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                listView.setItemsCanFocus(true);

                listView.setAdapter(adapter);
            }

            setSupportActionBar(myToolbar);
            myToolbar.setNavigationIcon(R.mipmap.ic_toolbar_arrow);
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            progressBar = findViewById(R.id.progressBar);

            // Se recurso de validacao estiver ativo
            if(validarLocalizacao) {
                // Location checks start only when Play services are available; otherwise both
                // flags are false and the send items start disabled.
                if (isGooglePlayServicesAvailable(activity)) {
                    // Verifica se os aplicativos de teste de localizacao estao ligados
                    permitirLancamento = true;
                    mRequestingLocationUpdates = true;
                    CarregarLocalizacao();
                }
                else
                {
                    permitirLancamento = false;
                    mRequestingLocationUpdates = false;
                }
            }else{
                // Esta livre para lancar as faltas
                permitirLancamento = true;
            }

        }catch(Exception ex)
        {
            Utils.showMessageBox(this,"","",false,false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflating so ExibirMenu and later location checks can find the items.
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_faltas, menu);

        // Applies the initial permission; with validation on, the items start enabled until a
        // location check turns them off.
        ExibirMenu(permitirLancamento);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both the text item and the image item start the same send.
        if (id == R.id.btn_enviar_faltas) {
            ConfirmarFaltas();
            return true;
        } else if (id == R.id.btn_enviar_faltas_imagem) {
            ConfirmarFaltas();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops only when updates were requested, which mirrors the condition that onResume uses
        // to start them.
        if (mRequestingLocationUpdates) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Request 999 comes from CarregarLocal and startLocationUpdates; a cancelled request has
        // an empty permissions array, so the loop does nothing.
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 999: {
                for(String p: permissions) {
                    boolean ignorar = ActivityCompat.shouldShowRequestPermissionRationale(
                            ActivityFaltaConfirmacao.this,
                            p);
                    // A due rationale means the user declined but may be asked again, so only a
                    // message is shown; a grant reloads the location, and a refusal with no
                    // rationale goes to Utils.returnTo with "APP_PERMISSION".
                    if (ignorar) {
                        Utils.showMessageBox(activity, "Local não encontrado", "Para utilizar esta funcionalidade é necessário ativar a localização.", false, true);
                    } else {
                        if (ContextCompat.checkSelfPermission(
                                ActivityFaltaConfirmacao.this,
                                p) == PackageManager.PERMISSION_GRANTED) {
                            CarregarLocal();
                        }else{
                            Utils.returnTo(activity, "APP_PERMISSION");
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mRequestingLocationUpdates is set in onCreate or restored state, so updates resume each
        // time the screen returns to the foreground.
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the key that updateValuesFromBundle reads back.
        outState.putBoolean("REQUESTING_LOCATION_UPDATES_KEY", mRequestingLocationUpdates);
        super.onSaveInstanceState(outState);
    }
}
