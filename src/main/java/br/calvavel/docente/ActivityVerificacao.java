/*
 * Handles the code-verification step of login for the registration number passed in the starting
 * intent. Verificar sends the typed code and ReenviarCodigo asks for a new one. Each runs an
 * AsyncTask that derives a one-off key and IV from the current date and time plus the package
 * name, encrypts the request fields, calls a service without a session, and maps the reply's
 * Autenticado and Verificado flags to an ActivityAutenticacao.ValidacaoLogin value in
 * statusProcesso, with the service text in mensagem. After onPostExecute, ConcluirReenvio or
 * TratarResultado reads those fields on the UI thread. A fully verified reply also stores the
 * session token in the Docente application object.
 */
package br.calvavel.docente;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityVerificacao extends AppCompatActivity
{
    /**
     * Registration number from the "Matricula" extra, null when that extra is missing. Both
     * requests send it encrypted.
     */
    String matricula;
    /**
     * Written by the background task and read by the UI-thread handlers. Every run of either task
     * sets it before onPostExecute, so it is never null there.
     */
    ActivityAutenticacao.ValidacaoLogin statusProcesso;
    /**
     * Holds only the service's "Mensagem" text. The intent's message in onCreate goes to a local
     * of the same name, not here.
     */
    String mensagem;
    ProgressBar progressBar;
    Activity activity;

    private void ConcluirReenvio()
    {
        Utils.exibirProgress(progressBar, false);
        Button btReenvia = findViewById(R.id.btn_reenviar_codigo);
        btReenvia.setEnabled(true);

        // ERRO covers a missing or empty reply, isOk false and any exception, and all of them are
        // shown as a connection failure.
        if (statusProcesso == ActivityAutenticacao.ValidacaoLogin.ERRO) {
            Utils.showMessageBox(this, "Falha de conexão.", "Não foi possível estabelecer conexão com a internet, por favor verifique sua disponibilidade de rede e tente novamente.", true, false);
        }
        else {

            // AUTENTICADO shows nothing: only the button and spinner are reset, since the token
            // was already stored by the task.
            if (statusProcesso == ActivityAutenticacao.ValidacaoLogin.NAO_AUTENTICADO || statusProcesso == ActivityAutenticacao.ValidacaoLogin.NAO_VERIFICADO) {
                Utils.showMessageBox(this, "Atenção", mensagem, false, false);
            }
        }
    }

    private void ReenviarCodigo()
    {
        try {

            Utils.exibirProgress(progressBar, true);
            Button btReenvia = findViewById(R.id.btn_reenviar_codigo);
            // Disabled until ConcluirReenvio re-enables it, so resend requests cannot overlap.
            btReenvia.setEnabled(false);

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {}

                @Override
                protected Void doInBackground(Void... voids) {

                    try {

                        // The request key is rebuilt from the clock each time. The formatted
                        // timestamp's first eight and next six characters frame the upper-cased
                        // package name, and the joined text is hex-encoded. The format must yield
                        // at least 14 characters, or substring throws and the run ends as ERRO.
                        byte[] bytes1 = { 65, 78, 68, 82, 79, 73, 68 };
                        byte[] bytes2 = { 121, 121, 121, 121, 77, 77, 100, 100, 72, 72, 109, 109, 115, 115 };

                        // data e hora atuais, base da chave da requisicao
                        SimpleDateFormat sdf = new SimpleDateFormat(Utils.convertToString(bytes2));
                        String data = sdf.format(new Date());

                        String texto = Utils.convertToString(bytes1) + "." + data.substring(0, 8) + "." + activity.getApplicationContext().getPackageName().toUpperCase() + "." + data.substring(8,14);
                        texto = Utils.convertToHex(texto);

                        // The IV comes from the hex text through
                        // Utils.obterCaracteresPosicoesImpares. The key is Seguranca.SHA256 of the
                        // hex text, with that text's length as the second argument, so both change
                        // with the timestamp.
                        String vetor = Utils.obterCaracteresPosicoesImpares(texto);
                        // momento goes into the request as Utils.converterData returns it, without
                        // Encrypt.
                        String momento = Utils.converterData(data);

                        Seguranca seguranca = new Seguranca();
                        String chave = Seguranca.SHA256(texto,texto.length());

                        HashMap<String, String> params = new HashMap<String, String>();

                        String encMatricula = seguranca.Encrypt(matricula, chave, vetor);

                        // The device id is kept encrypted in the Docente object. It is decrypted
                        // with the one-argument Decrypt and re-encrypted with this request's key.
                        String deviceId = seguranca.Decrypt(((Docente) activity.getApplication()).getStoredDeviceId());

                        params.put("param1",seguranca.Encrypt(deviceId, chave, vetor));
                        params.put("param2",momento);
                        params.put("param3",encMatricula);

                        // chamada ao servico remoto
                        String urlService = Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/ReenvioCodigoVerificacao";

                        String result = Data.chamadaSemSessao(activity, urlService, params);

                        // sem resposta do servico, tratado como falha
                        statusProcesso = ActivityAutenticacao.ValidacaoLogin.ERRO;

                        if (result != null)
                            if (!result.equals("")) {

                                JSONObject jsonObjectRetorno = new JSONObject(result);

                                if (jsonObjectRetorno.getBoolean("isOk")) {

                                    // Both Autenticado and Verificado true gives AUTENTICADO.
                                    // Autenticado alone gives NAO_VERIFICADO, Verificado alone
                                    // gives NAO_AUTENTICADO, and neither gives NAO_VERIFICADO.
                                    if (jsonObjectRetorno.getBoolean("Autenticado")) {

                                        if (jsonObjectRetorno.getBoolean("Verificado")) {

                                            // The token arrives encrypted with this request's key.
                                            // It is decrypted with that key and re-encrypted with
                                            // the one-argument Encrypt, the form the session
                                            // screens later open with the one-argument Decrypt.
                                            statusProcesso = ActivityAutenticacao.ValidacaoLogin.AUTENTICADO;

                                            // token
                                            ((Docente) activity.getApplication()).setTokenId(seguranca.Encrypt(seguranca.Decrypt(jsonObjectRetorno.getString("result"), chave, vetor)));
                                            // Returns before the "Mensagem" read below, which the
                                            // success path does not use.
                                            return null;
                                        }
                                        else
                                            statusProcesso = ActivityAutenticacao.ValidacaoLogin.NAO_VERIFICADO;
                                    }
                                    else {

                                        if (jsonObjectRetorno.getBoolean("Verificado"))
                                            statusProcesso = ActivityAutenticacao.ValidacaoLogin.NAO_AUTENTICADO;
                                        else
                                            statusProcesso = ActivityAutenticacao.ValidacaoLogin.NAO_VERIFICADO;
                                    }

                                    // Read for every isOk reply that is not a full success.
                                    // getString throws if the field is missing, which turns the
                                    // status into ERRO.
                                    mensagem = jsonObjectRetorno.getString("Mensagem");
                                }
                                else
                                    statusProcesso = ActivityAutenticacao.ValidacaoLogin.ERRO;
                            }
                    }
                    catch (Exception e) {
                        // This also overrides a status already set, e.g. AUTENTICADO when storing
                        // the token then fails.
                        statusProcesso = ActivityAutenticacao.ValidacaoLogin.ERRO;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    ConcluirReenvio();
                }
            }.execute();
        }
        catch (Exception e) {
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    private void TratarResultado()
    {
        Utils.exibirProgress(progressBar, false);
        Button btVerificarCodigo = findViewById(R.id.btn_verificar_codigo);
        btVerificarCodigo.setEnabled(true);

        // ERRO here has the same meaning as in ConcluirReenvio: no reply, isOk false or an
        // exception.
        if (statusProcesso == ActivityAutenticacao.ValidacaoLogin.ERRO) {
            Utils.showMessageBox(this, "Falha de conexão.", "Não foi possível estabelecer conexão com a internet, por favor verifique sua disponibilidade de rede e tente novamente.", true, false);
        }
        else {

            // These three statuses show the service's message and leave the user on this screen to
            // retry.
            if (statusProcesso == ActivityAutenticacao.ValidacaoLogin.NAO_AUTENTICADO
                    || statusProcesso == ActivityAutenticacao.ValidacaoLogin.NAO_VERIFICADO
                    || statusProcesso == ActivityAutenticacao.ValidacaoLogin.ACESSO_BLOQUEADO)
                 Utils.showMessageBox(this, "Atenção", mensagem, false, false);
            else {

                // TROCAR_SENHA shows a dialog that can only be closed with OK, which opens the
                // password change screen with request code 1. The one remaining status,
                // AUTENTICADO, goes to the options screen.
                if (statusProcesso == ActivityAutenticacao.ValidacaoLogin.TROCAR_SENHA) {

                    new AlertDialog.Builder(activity).setTitle("Atenção").setCancelable(false).setMessage(mensagem).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(activity, ActivityTrocaSenha.class);
                            startActivityForResult(intent, 1);
                        }
                    }).show();
                }
                else
                    startActivityForResult(new Intent(this, ActivityListaOpcoes.class), 1);
            }
        }
    }

    private void Verificar()
    {
        try {

            EditText edtCodigo = findViewById(R.id.editVerificacao);

            String cod = edtCodigo.getText().toString();

            // Only an empty code is rejected locally. Every other check is left to the service.
            if (cod.isEmpty())
            {
                edtCodigo.setError("Por favor, informe o código.");
                edtCodigo.requestFocus();
            }
            else {

                Button btVerificarCodigo = findViewById(R.id.btn_verificar_codigo);
                // Stays disabled until TratarResultado re-enables it, so verification requests
                // cannot overlap.
                btVerificarCodigo.setEnabled(false);

                Utils.exibirProgress(progressBar, true);

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {}

                    @Override
                    protected Void doInBackground(Void... voids) {

                        try {

                            byte[] bytes1 = { 65, 78, 68, 82, 79, 73, 68 };
                            byte[] bytes2 = { 121, 121, 121, 121, 77, 77, 100, 100, 72, 72, 109, 109, 115, 115 };

                            // data e hora atuais, base da chave da requisicao
                            SimpleDateFormat sdf = new SimpleDateFormat(Utils.convertToString(bytes2));
                            String data = sdf.format(new Date());

                            String texto = Utils.convertToString(bytes1) + "." + data.substring(0, 8) + "." + activity.getApplicationContext().getPackageName().toUpperCase() + "." + data.substring(8,14);
                            texto = Utils.convertToHex(texto);

                            String vetor = Utils.obterCaracteresPosicoesImpares(texto);
                            String momento = Utils.converterData(data);

                            Seguranca seguranca = new Seguranca();
                            String chave = Seguranca.SHA256(texto,texto.length());

                            HashMap<String, String> params = new HashMap<String, String>();

                            // Besides the code, device id and registration number, this request
                            // also sends the build fingerprint. All of these are encrypted with
                            // the per-request key.
                            String encFingerprint = seguranca.Encrypt(Build.FINGERPRINT, chave, vetor);
                            String encMatricula = seguranca.Encrypt(matricula, chave, vetor);
                            String encCodigo = seguranca.Encrypt(cod, chave, vetor);

                            String deviceId = seguranca.Decrypt(((Docente) activity.getApplication()).getStoredDeviceId());

                            params.put("param1",encCodigo);
                            params.put("param2",seguranca.Encrypt(deviceId, chave,vetor));
                            params.put("param3", encMatricula);
                            params.put("param4", momento);
                            params.put("param5", encFingerprint);

                            // chamada ao servico remoto
                            String urlService = Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/Conferir";

                            String result = Data.chamadaSemSessao(activity, urlService, params);

                            // sem resposta do servico, tratado como falha
                            statusProcesso = ActivityAutenticacao.ValidacaoLogin.ERRO;

                            if (result != null)
                                if (!result.equals("")) {

                                    JSONObject jsonObjectRetorno = new JSONObject(result);

                                    if (jsonObjectRetorno.getBoolean("isOk")) {

                                        if (jsonObjectRetorno.getBoolean("Autenticado")) {

                                            if (jsonObjectRetorno.getBoolean("Verificado")) {

                                                // TipoUsuario is stored whenever it is present, even
                                                // when access is refused just after.
                                                if (jsonObjectRetorno.has("TipoUsuario"))
                                                    ((Docente) activity.getApplication()).setTipoUsuario(jsonObjectRetorno.getString("TipoUsuario"));

                                                // An explicit PermitirAcesso false overrides
                                                // success. TrocarSenha true then gives TROCAR_SENHA,
                                                // and anything else gives ACESSO_BLOQUEADO, both
                                                // with the service message. A missing PermitirAcesso
                                                // counts as allowed. In every one of these cases the
                                                // token is still stored before returning.
                                                if (jsonObjectRetorno.has("PermitirAcesso") && !jsonObjectRetorno.getBoolean("PermitirAcesso")) {
                                                    if (jsonObjectRetorno.has("TrocarSenha") && jsonObjectRetorno.getBoolean("TrocarSenha"))
                                                        statusProcesso = ActivityAutenticacao.ValidacaoLogin.TROCAR_SENHA;
                                                    else
                                                        statusProcesso = ActivityAutenticacao.ValidacaoLogin.ACESSO_BLOQUEADO;

                                                    mensagem = jsonObjectRetorno.getString("Mensagem");
                                                }
                                                else
                                                    statusProcesso = ActivityAutenticacao.ValidacaoLogin.AUTENTICADO;

                                                // token
                                                ((Docente) activity.getApplication()).setTokenId(seguranca.Encrypt(seguranca.Decrypt(jsonObjectRetorno.getString("result"), chave, vetor)));
                                                return null;
                                            }
                                            else
                                                statusProcesso = ActivityAutenticacao.ValidacaoLogin.NAO_VERIFICADO;
                                        }
                                        else {

                                            if (jsonObjectRetorno.getBoolean("Verificado"))
                                                statusProcesso = ActivityAutenticacao.ValidacaoLogin.NAO_AUTENTICADO;
                                            else
                                                statusProcesso = ActivityAutenticacao.ValidacaoLogin.NAO_VERIFICADO;
                                        }

                                        // Reached only for the not-authenticated and not-verified
                                        // outcomes. A missing "Mensagem" throws and ends as ERRO.
                                        mensagem = jsonObjectRetorno.getString("Mensagem");
                                    }
                                    else
                                        statusProcesso = ActivityAutenticacao.ValidacaoLogin.ERRO;
                                }
                        }
                        catch (Exception e) {
                            statusProcesso = ActivityAutenticacao.ValidacaoLogin.ERRO;
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        TratarResultado();
                    }
                }.execute();
            }
        }
        catch (Exception e) {
            Utils.showMessageBox(this, "", "", false, false);
        }
    }

    /**
     * Takes a View so it can serve as a click handler, and simply starts the verification request.
     */
    public void checar(View view) {
        Verificar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is used for both the options and the password-change screens, so an
        // "AUTHENTICATION" extra from either is passed on through Utils.returnTo.
        if (requestCode == 1)
            if(resultCode == RESULT_OK)
                if (data.hasExtra("AUTHENTICATION")) {
                    Utils.returnTo(this, "AUTHENTICATION");
                }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {

            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_verificacao);

            activity = this;

            Toolbar toolbar = findViewById(R.id.my_toolbar);
            toolbar.setTitle("Verificação");

            setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.mipmap.ic_toolbar_arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            progressBar = findViewById(R.id.progressBar);

            Intent intent = getIntent();

            if (intent != null) {

                // This local shadows the mensagem field, so the intent's text is only displayed
                // and never becomes the field's value.
                String mensagem = intent.getStringExtra("Mensagem");

                TextView textViewVerificacao = findViewById(R.id.textViewVerificacao);
                textViewVerificacao.setText(mensagem);

                matricula = intent.getStringExtra("Matricula");
            }
        }
        catch (Exception e) {
            Utils.showMessageBox(this, "", "", false, true);
        }
    }

    /**
     * Takes a View so it can serve as a click handler, and simply starts the resend request.
     */
    public void reenviar(View view) {
        ReenviarCodigo();
    }
}
