/*
 * Lets a signed-in teacher change their password. trocar checks that the two typed values match,
 * then an AsyncTask sends the confirmed value to the remote "Modificar" service, encrypted with a
 * key and IV derived from the stored session token. The background work writes senhaAlterada and
 * mensagem, and TratarResultado reads them on the UI thread after onPostExecute. On success the
 * options screen is opened with request code 1, and an "AUTHENTICATION" result from it is passed
 * on through Utils.returnTo.
 */
package br.calvavel.docente;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivityTrocaSenha extends AppCompatActivity
{
    /**
     * Set on the UI thread before the task starts and read in doInBackground. It holds the
     * confirmation field's text, which at that point equals the first field.
     */
    String senha;
    ProgressBar progressBar;
    Activity activity;
    /**
     * True only when the service answers isOk with an empty "mensagem".
     */
    boolean senhaAlterada;
    String mensagem;

    private void TratarResultado()
    {
        Utils.exibirProgress(progressBar, false);
        Button btTrocar = findViewById(R.id.btn_trocar_senha);
        btTrocar.setEnabled(true);

        // Request code 1 is what onActivityResult checks for the "AUTHENTICATION" extra.
        if (senhaAlterada)
            startActivityForResult(new Intent(this, ActivityListaOpcoes.class), 1);
        else {

            // A null or empty mensagem, as after an exception or a missing reply, falls back to
            // the fixed retry text. Otherwise the service's own text is shown.
            if (mensagem == null || mensagem.isEmpty())
                Utils.showMessageBox(this, "Atenção", "Não foi possível realizar a troca de senha, por favor tente novamente mais tarde", false, true);
            else
                Utils.showMessageBox(this, "Atenção", mensagem, false, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1)
            if(resultCode == RESULT_OK)
                if (data.hasExtra("AUTHENTICATION")) {
                    Utils.returnTo(this, "AUTHENTICATION");
                }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_troca_senha);

        activity = this;

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("Troca de senha");

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_toolbar_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.progressBar);
    }

    public void trocar(View view) {

        try {

            EditText editNovaSenha = findViewById(R.id.editNovaSenha);

            String novaSenha = editNovaSenha.getText().toString();

            EditText editConfirmNovaSenha = findViewById(R.id.editConfirmNovaSenha);

            senha = editConfirmNovaSenha.getText().toString();

            // On a mismatch the error is shown on the confirmation field and no request is sent.
            if (!senha.equals(novaSenha)) {

                editConfirmNovaSenha.setError("As senhas informadas não conferem.");
                editConfirmNovaSenha.requestFocus();
            }
            else {

                Utils.exibirProgress(progressBar, true);
                Button btTrocar = findViewById(R.id.btn_trocar_senha);
                // The button stays disabled until TratarResultado re-enables it, so a second tap
                // cannot start a parallel request.
                btTrocar.setEnabled(false);

                // cada tentativa comeca sem o resultado da anterior
                senhaAlterada = false;
                mensagem = null;

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {}

                    @Override
                    protected Void doInBackground(Void... voids) {

                        try {

                            Seguranca seguranca = new Seguranca();
                            String token = seguranca.Decrypt(((Docente) activity.getApplication()).getTokenId());
                            // The IV is characters 3 to 18 of the decrypted token and the key is
                            // Seguranca.SHA256(token, 32). A token under 19 characters throws
                            // here, and the exception is swallowed below.
                            String iv = token.substring(3, 19);
                            String chave = Seguranca.SHA256(token, 32);

                            HashMap<String, String> params = new HashMap<String, String>();

                            // Only the encrypted new password is sent, under "param".
                            params.put("param", seguranca.Encrypt(senha, chave, iv));

                            // chamada ao servico remoto
                            String urlService = Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/Modificar";

                            String result = Data.chamadaComSessao(activity, urlService, params);

                            if (result != null)
                                if (!result.equals("")) {

                                    JSONObject jsonObjectRetorno = new JSONObject(result);

                                    if (jsonObjectRetorno.getBoolean("isOk")) {

                                        // An isOk reply without "mensagem" returns early, leaving
                                        // senhaAlterada false and mensagem null, so the generic
                                        // message appears.
                                        if (jsonObjectRetorno.has("mensagem"))
                                            mensagem = jsonObjectRetorno.getString("mensagem");
                                        else
                                            return null;

                                        // An empty message means success, and any text means the
                                        // service refused with that text. For "" this gives true.
                                        senhaAlterada = mensagem.isEmpty();
                                    }
                                    else
                                        senhaAlterada = false;
                                }
                        }
                        catch (Exception e) { }

                        // Exceptions are swallowed, so the flags keep the values reset in trocar
                        // and the user sees the generic failure message.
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
}
