package br.calvavel.docente;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * O texto que os bytes guardam.
     */
    public static String convertToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Hexadecimal minúsculo, dois dígitos por byte UTF-8.
     */
    public static String convertToHex(String texto) {
        StringBuilder hex = new StringBuilder();
        for (byte b : texto.getBytes(StandardCharsets.UTF_8))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Os caracteres nas posições ímpares 1, 3, 5, ...
     */
    public static String obterCaracteresPosicoesImpares(String texto) {
        StringBuilder impares = new StringBuilder();
        for (int i = 1; i < texto.length(); i += 2)
            impares.append(texto.charAt(i));
        return impares.toString();
    }

    /**
     * O momento de 14 caracteres como a parte da data e a da hora separadas por um espaço.
     */
    public static String converterData(String momento) {
        return momento.substring(0, 8) + " " + momento.substring(8, 14);
    }

    /**
     * O texto com barras e aspas escapadas, para ficar entre aspas num json montado à mão.
     */
    public static String escaparJson(String texto) {
        return texto.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void exibirProgress(ProgressBar progressBar, boolean exibir) {
        progressBar.setVisibility(exibir ? View.VISIBLE : View.GONE);
    }

    /**
     * Mensagem com botão OK. cancelavel deixa o Voltar fechá-la; finalizar faz o OK fechar a tela.
     */
    public static void showMessageBox(final Activity activity, String titulo, String mensagem, boolean cancelavel, final boolean finalizar) {
        new AlertDialog.Builder(activity).setTitle(titulo).setMessage(mensagem).setCancelable(cancelavel)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finalizar)
                            activity.finish();
                    }
                }).show();
    }

    public static void showConfirmBox(Activity activity, String titulo, String mensagem, DialogInterface.OnClickListener sim, DialogInterface.OnClickListener nao) {
        new AlertDialog.Builder(activity).setTitle(titulo).setMessage(mensagem).setCancelable(false)
                .setPositiveButton("Sim", sim).setNegativeButton("Não", nao).show();
    }

    /**
     * 1: sessão inválida, volta à autenticação; 3: falha; 5: sem dados. Nos dois últimos o OK fecha a tela.
     */
    public static void tratarInconsitencia(final Activity activity, int status) {
        if (status == 1) {
            new AlertDialog.Builder(activity).setTitle("Atenção").setMessage("Sua sessão expirou. Por favor, entre novamente.")
                    .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            returnTo(activity, "AUTHENTICATION");
                        }
                    }).show();
        } else if (status == 3) {
            showMessageBox(activity, "Falha", "Não foi possível concluir a operação, por favor tente novamente mais tarde.", false, true);
        } else if (status == 5) {
            showMessageBox(activity, "Atenção", "Nenhum registro encontrado.", false, true);
        }
    }

    public static void returnTo(Activity activity, String chave) {
        Intent intent = new Intent();
        intent.putExtra(chave, true);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
