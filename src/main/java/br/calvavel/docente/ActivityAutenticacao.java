/*
 * Login screen for a teacher's registration number and password. onCreate loads or creates a
 * device id file. Logar validates the fields, then in an AsyncTask builds a per-request key from
 * the current time and package name, encrypts the inputs and posts them. The reply is mapped to
 * statusProcesso and mensagem, and TratarResultado routes on the UI thread. Password recovery
 * follows the same background-then-UI-thread path through ReenviarSenha and TratarReenvio, using
 * its own status and message fields.
 */
package br.calvavel.docente;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class ActivityAutenticacao extends Activity {

    /**
     * Outcome of a login or recovery request. It is set in background work and read by the
     * handlers that run afterwards on the UI thread; each constant carries a numeric value from 1
     * to 6.
     */
    public enum ValidacaoLogin {
        AUTENTICADO(1),
        NAO_AUTENTICADO(2),
        NAO_VERIFICADO(3),
        TROCAR_SENHA(4),
        ACESSO_BLOQUEADO(5),
        ERRO(6);

        private final int valor;

        ValidacaoLogin(int index) {
            this.valor = index;
        }

        public int getValor() {
            return this.valor;
        }
    }

    /**
     * Written by Logar's background task and read by TratarResultado in onPostExecute, which the
     * task runs only after doInBackground finishes.
     */
    ValidacaoLogin statusProcesso;
    // o reenvio de senha tem status e mensagem proprios, para nao trocar os de uma entrada em andamento
    ValidacaoLogin statusReenvio;
    /**
     * Message text from the recovery reply, shown by TratarReenvio when the request did not fail.
     */
    String mensagemReenvio;
    /**
     * Set to this in onCreate so the anonymous tasks and dialog listeners can use it as the
     * Context.
     */
    private Activity activity;
    ProgressBar mProgressBar;
    /**
     * Assigned by Logar; TratarResultado clears it after a successful login.
     */
    EditText txtSenha;
    String mensagem;
    String matricula;
    String senha;
    /**
     * First holds the formatted current time used to build the key, then its converted form, which
     * is sent to the server.
     */
    String momento;

    /**
     * Opens a connection in the background, triggers the request to obtain a response code and
     * discards it, printing any exception. It then runs TratarResultado with whatever
     * statusProcesso currently holds.
     */
    private void CheckIfInternetConnectionExists() {
        try {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    HttpURLConnection urlc;
                    try {
                        urlc = (HttpURLConnection) (new URL("http://www.google.com")
                                .openConnection());
                        urlc.getResponseCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }


                @Override
                protected void onPostExecute(final Void result) {
                    TratarResultado();
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-enables the login button, hides the progress bar and routes on statusProcesso. ERRO shows
     * a connection failure. NAO_VERIFICADO opens the verification screen with the message and
     * registration number. NAO_AUTENTICADO and ACESSO_BLOQUEADO show the message and stay here.
     * TROCAR_SENHA shows a dialog. Any other status, AUTENTICADO included, clears the password and
     * opens the options list.
     */
    private void TratarResultado() {

        try {

            // Logar disables this button before sending, so re-enabling it here lets the user
            // retry after any outcome.
            Button btn_login = findViewById(R.id.btn_login);
            btn_login.setEnabled(true);

            Utils.exibirProgress(mProgressBar, false);

            if (statusProcesso == ValidacaoLogin.ERRO) {
                Utils.showMessageBox(this, "Falha de conexão.", "Não foi possível estabelecer conexão com a internet, por favor verifique sua disponibilidade de rede e tente novamente.", false, false);
            } else {

                Intent intent = null;

                if (statusProcesso == ValidacaoLogin.NAO_VERIFICADO) {
                    intent = new Intent(this, ActivityVerificacao.class);
                    intent.putExtra("Mensagem", mensagem);
                    intent.putExtra("Matricula", matricula);
                } else if (statusProcesso == ValidacaoLogin.NAO_AUTENTICADO || statusProcesso == ValidacaoLogin.ACESSO_BLOQUEADO) {
                    Utils.showMessageBox(this, "Atenção", mensagem, false, false);
                    return;
                } else {//Autenticado!
                    if (statusProcesso == ValidacaoLogin.TROCAR_SENHA) {

                        // Because the dialog cannot be cancelled, OK is the only way out, and it
                        // starts the password change screen. The return below skips the generic
                        // startActivity call.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle("Atenção").setCancelable(false).setMessage(mensagem).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent trocarSenha = new Intent(activity, ActivityTrocaSenha.class);
                                startActivityForResult(trocarSenha, 1);

                            }
                        }).show();
                        return;

                    }

                    // Clears the password so it is not shown again when the user comes back to
                    // this screen.
                    txtSenha.setText("");
                    intent = new Intent(this, ActivityListaOpcoes.class);
                }
                startActivityForResult(intent, 1);

            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Reads the registration number, clears field errors, shows progress and, in the background,
     * posts it as userId to the recovery endpoint. The number is sent as typed, even when empty.
     */
    private void ReenviarSenha() {

        try {

            EditText txtMatricula = findViewById(R.id.editMatricula);
            matricula = txtMatricula.getText().toString();
            EditText editSenha = findViewById(R.id.editSenha);
            txtMatricula.setError(null);
            editSenha.setError(null);

            Utils.exibirProgress(mProgressBar, true);

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... voids) {

                    try {

                        HashMap<String, String> param = new HashMap<>();
                        param.put("userId", matricula);

                        String result = Data.chamadaSemSessao(activity, Utils.convertToString(Constantes.URL_SERVICES) + "/Authentication/RecoveryPassword", param);

                        JSONObject object = new JSONObject(result);

                        mensagemReenvio = object.getString("Message");
                        // AUTENTICADO here only marks that a reply was parsed and had a Message.
                        // Any failure, such as network errors, bad JSON or a missing key, yields
                        // ERRO instead.
                        statusReenvio = ValidacaoLogin.AUTENTICADO;

                    } catch (Exception e) {
                        statusReenvio = ValidacaoLogin.ERRO;
                    }
                    return null;
                }


                @Override
                protected void onPostExecute(final Void result) {
                    TratarReenvio();
                }
            }.execute();


        } catch (Exception e) {
            // Reached only if something before the task starts throws, for example a missing view.
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it just starts the recovery request.
     */
    public void Reenvio(View v) {
        ReenviarSenha();
    }


    /**
     * Hides progress, then shows the connection failure text for ERRO or otherwise the server's
     * recovery message.
     */
    private void TratarReenvio() {


        Utils.exibirProgress(mProgressBar, false);

        if (statusReenvio == ValidacaoLogin.ERRO) {
            Utils.showMessageBox(this, "Falha de conexão.", "Não foi possível estabelecer conexão com a internet, por favor verifique sua disponibilidade de rede e tente novamente.", false, false);
        } else {

            Utils.showMessageBox(this, "Atenção", mensagemReenvio, false, false);

        }


    }

    /**
     * Validates input, then sends the encrypted login request and leaves the result in
     * statusProcesso and mensagem for TratarResultado.
     */
    private void Logar() {
        try {

            EditText txtMatricula = findViewById(R.id.editMatricula);
            matricula = txtMatricula.getText().toString();
            txtSenha = findViewById(R.id.editSenha);
            senha = txtSenha.getText().toString();

            View focusView = null;

            // The registration number is checked before the password, and only the first empty
            // field is marked and later focused.
            if (matricula.isEmpty()) {
                txtMatricula.setError("Por favor, informe a matrícula.");
                focusView = txtMatricula;
            } else if (senha.isEmpty()) {
                txtMatricula.setError(null);
                txtSenha.setError("Por favor, informe a senha.");
                focusView = txtSenha;
            } else {
                Button btn_login = findViewById(R.id.btn_login);
                // Disabled so a second request cannot start while this one is pending;
                // TratarResultado turns it back on.
                btn_login.setEnabled(false);

                Utils.exibirProgress(mProgressBar, true);

                txtMatricula.setError(null);
                txtSenha.setError(null);

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {

                    }

                    @Override
                    protected Void doInBackground(Void... voids) {

                        try {

                            byte[] temp1 = {65, 78, 68, 82, 79, 73, 68};
                            byte[] temp2 = {121, 121, 121, 121, 77, 77, 100, 100, 72, 72, 109, 109, 115, 115};
                            // The temp2 bytes are turned into the date pattern through
                            // Utils.convertToString, and the current time is formatted with it.
                            SimpleDateFormat formatter = new SimpleDateFormat(Utils.convertToString(temp2));
                            momento = formatter.format(new Date());

                            // The salt joins the temp1 text, the first 8 characters of the
                            // formatted time, the upper-cased package name and characters 8 to 14,
                            // separated by dots. The formatted time must be at least 14 characters
                            // long, or substring throws and the status becomes ERRO.
                            String salt = Utils.convertToString(temp1) + "." + momento.substring(0, 8) + "." + activity.getApplicationContext().getPackageName().toUpperCase() + "." + momento.substring(8, 14);

                            // The hex form of the salt supplies both key parts: appSk is its
                            // SHA256 digest, and caracteres, taken from its odd positions, is the
                            // third argument to every Encrypt and Decrypt below.
                            String texto = Utils.convertToHex(salt);
                            String caracteres = Utils.obterCaracteresPosicoesImpares(texto);

                            // Converted only after the salt is built, so the salt uses the raw
                            // formatted value while param4 carries the converted one.
                            momento = Utils.converterData(momento);

                            Seguranca s = new Seguranca();
                            String appSk = Seguranca.SHA256(texto, texto.length());

                            HashMap<String, String> param = new HashMap<>();

                            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(getPackageName(), 0);
                            String version = pInfo.versionName;

                            // texto is reused to hold the device fingerprint and the app version
                            // name, which are encrypted and sent as param5.
                            texto = Build.FINGERPRINT + " - " + version;

                            texto = s.Encrypt(texto, appSk, caracteres);

                            String encSenha = s.Encrypt(senha, appSk, caracteres);
                            String encMatricula = s.Encrypt(matricula, appSk, caracteres);
                            // The stored device id is decrypted with the one-argument Decrypt,
                            // matching the one-argument Encrypt in onCreate, then re-encrypted
                            // with the per-request key.
                            String encDeviceId = s.Decrypt(((Docente) activity.getApplication()).getStoredDeviceId());
                            encDeviceId = s.Encrypt(encDeviceId, appSk, caracteres);

                            param.put("param1", encSenha);//Senha
                            param.put("param2", encDeviceId);
                            param.put("param3", encMatricula);//Matrícula
                            param.put("param4", momento);
                            param.put("param5", texto);

                            String result = Data.chamadaSemSessao(activity, Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/EntrarSessao", param);

                            // A null or empty reply counts as a connection error.
                            if (result != null && !result.equals("")) {

                                JSONObject object = new JSONObject(result);

                                // When isOk is false, the status is ERRO and Mensagem is not read.
                                if (object.getBoolean("isOk")) {

                                    if (object.getBoolean("Autenticado")) {
                                        // PRIMEIRO, caso já esteja verificado.
                                        if (object.getBoolean("Verificado") == true) {

                                            // For an authenticated and verified user, TipoUsuario
                                            // is stored when present. PermitirAcesso set to false
                                            // gives TROCAR_SENHA when TrocarSenha is true,
                                            // otherwise ACESSO_BLOQUEADO. When PermitirAcesso is
                                            // absent or true, the status is AUTENTICADO.
                                            if (object.has("TipoUsuario")) {

                                                ((Docente) activity.getApplication()).setTipoUsuario(object.getString("TipoUsuario"));
                                            }

                                            if (object.has("PermitirAcesso") && object.getBoolean("PermitirAcesso") == false) {
                                                if (object.has("TrocarSenha") && object.getBoolean("TrocarSenha") == true) {
                                                    statusProcesso = ValidacaoLogin.TROCAR_SENHA;
                                                } else {
                                                    statusProcesso = ValidacaoLogin.ACESSO_BLOQUEADO;
                                                }

                                                mensagem = object.getString("Mensagem");
                                            } else {
                                                statusProcesso = ValidacaoLogin.AUTENTICADO;
                                            }

                                            // The session token is decrypted with the per-request
                                            // key and re-encrypted with the one-argument Encrypt
                                            // before it is stored. This happens for every verified
                                            // user, blocked ones included.
                                            String sessao = object.getString("result");
                                            sessao = s.Decrypt(sessao, appSk, caracteres);
                                            sessao = s.Encrypt(sessao);

                                            ((Docente) activity.getApplication()).setTokenId(sessao);

                                            // This early return skips reading Mensagem below, so
                                            // for AUTENTICADO the mensagem field keeps its
                                            // previous value.
                                            return null;
                                        } else {//Não verificado.
                                            statusProcesso = ValidacaoLogin.NAO_VERIFICADO;
                                        }
                                    }//Caso não autenticado, entra no IF.
                                    else if (!object.has("Verificado") || (object.has("Verificado") && object.getBoolean("Verificado") != false)) {
                                        // When not authenticated, the status is NAO_VERIFICADO
                                        // only if Verificado is present and false. For example,
                                        // {Autenticado:false} gives NAO_AUTENTICADO, while
                                        // {Autenticado:false, Verificado:false} gives
                                        // NAO_VERIFICADO.
                                        statusProcesso = ValidacaoLogin.NAO_AUTENTICADO;
                                    }
                                    // Nesse caso, verifica se não está verificado para entrar no IF.
                                    else {
                                        statusProcesso = ValidacaoLogin.NAO_VERIFICADO;
                                    }

                                    // Mensagem must be present on these paths; a missing key
                                    // throws and the status becomes ERRO.
                                    mensagem = object.getString("Mensagem");
                                } else {
                                    statusProcesso = ValidacaoLogin.ERRO;
                                }

                            } else {
                                statusProcesso = ValidacaoLogin.ERRO;
                            }
                        } catch (Exception e) {
                            // Any exception in building or sending the request, or in parsing the
                            // reply, is reported to the user as a connection failure.
                            statusProcesso = ValidacaoLogin.ERRO;
                        }
                        return null;
                    }

                    // Runs on the UI thread after doInBackground has set statusProcesso.
                    protected void onPostExecute(final Void result) {
                        TratarResultado();
                    }
                }.execute();


                return;


            }

            // Reached only when a field was empty, so focusView is set by one of the validation
            // branches.
            focusView.requestFocus();

            } catch (Exception e) {
                Utils.showMessageBox(this, "", "", false, false);
        }
    }

    public void login(View view) {
        Logar();
    }


    /**
     * Hides the action bar and loads the device id from the private deviceOpt file, joining its
     * lines without line breaks. If the file is missing, it writes an encrypted random UUID there
     * instead. Either way the id is handed to the application object for Logar.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // Window features must be requested before setContentView; Android throws if they are
            // requested after content is added.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

            setContentView(R.layout.activity_autenticacao);

            // Set before any task can start, because the tasks and dialogs read this field.
            activity = this;

            mProgressBar = findViewById(R.id.progressBar);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            String deviceId = "";

            String pathStr = getFilesDir() + "/deviceOpt";
            File file = new File(pathStr);

            if (file.exists()) {
                FileInputStream fis = openFileInput("deviceOpt");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
                String line;
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();

                deviceId = stringBuilder.toString();

                if (deviceId.equals("")) {
                    // An empty file ends onCreate here, so no device id is handed to the
                    // application object.
                    return;
                }

                ((Docente) getApplication()).setDeviceId(deviceId);

            } else {
                //gerando chave aleatória
                UUID uuid = UUID.randomUUID();
                // The one-argument Encrypt is used here so that Logar can reverse it with the
                // one-argument Decrypt.
                deviceId = (new Seguranca()).Encrypt(uuid.toString());
                FileOutputStream outputStream;
                outputStream = openFileOutput("deviceOpt", Context.MODE_PRIVATE);
                outputStream.write(deviceId.getBytes());
                outputStream.close();
                ((Docente) getApplication()).setDeviceId(deviceId);
            }
        }
        catch(Exception e){
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home button closes this screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
