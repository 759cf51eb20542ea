package br.calvavel.docente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import escola.ServicoEscola;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub service for each test, with its data as the file gives it, and drives the app
 * from its launcher as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServicoTeste {
    protected ServicoEscola servico;
    /** A path that the service answers with an internal error and no body, as a failing server does. */
    protected String falhaEm;

    protected static final String FALHA = "Não foi possível concluir a operação, por favor tente novamente mais tarde.";

    @Before
    public void iniciarServico() throws Exception {
        servico = new ServicoEscola() {
            @Override
            public synchronized Response serve(IHTTPSession pedido) {
                if (pedido.getUri().equals(falhaEm))
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "");
                return super.serve(pedido);
            }
        };
        servico.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    }

    @After
    public void pararServico() {
        servico.stop();
    }

    /** Runs the main looper until the condition holds: the app's AsyncTasks work on other threads. */
    protected static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean())
                return;
            if (System.currentTimeMillis() > fim)
                fail("condição não atingida");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the action and waits for the dialog that it opens. */
    protected static AlertDialog dialogo(Runnable acao) {
        Dialog antes = ShadowDialog.getLatestDialog();
        acao.run();
        esperar(() -> ShadowDialog.getLatestDialog() != antes && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog of that screen, such as one that its loading opens. */
    protected static AlertDialog dialogoDe(Activity tela) {
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && daTela(ShadowDialog.getLatestDialog().getContext(), tela));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean daTela(Context contexto, Activity tela) {
        while (contexto != tela && contexto instanceof ContextWrapper)
            contexto = ((ContextWrapper) contexto).getBaseContext();
        return contexto == tela;
    }

    /** Taps the dialog's positive button and runs what it posts. */
    protected static void ok(AlertDialog dialogo) {
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String mensagem(AlertDialog dialogo) {
        return shadowOf(dialogo).getMessage().toString();
    }

    /** The device key file of an earlier start, for a device that the service already verified. */
    protected static void aparelhoConhecido(String aparelho) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("deviceOpt", Context.MODE_PRIVATE)) {
            out.write(new Seguranca().Encrypt(aparelho).getBytes());
        }
    }

    protected static ActivityAutenticacao abrirApp() {
        return Robolectric.buildActivity(ActivityAutenticacao.class).setup().get();
    }

    protected static void digitarEEntrar(ActivityAutenticacao tela, String matricula, String senha) {
        ((EditText) tela.findViewById(R.id.editMatricula)).setText(matricula);
        ((EditText) tela.findViewById(R.id.editSenha)).setText(senha);
        tela.findViewById(R.id.btn_login).performClick();
    }

    /** Waits for the screen that the origin starts, and opens it with the intent that it was given. */
    protected static <T extends Activity> T proxima(Activity origem, Class<T> classe) {
        esperar(() -> shadowOf(origem).peekNextStartedActivity() != null);
        Intent intent = shadowOf(origem).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    /** Signs in from the launcher on a known device and returns the menu. */
    protected static ActivityListaOpcoes entrarNoMenu(String matricula, String senha, String aparelho) throws Exception {
        aparelhoConhecido(aparelho);
        ActivityAutenticacao tela = abrirApp();
        digitarEEntrar(tela, matricula, senha);
        return proxima(tela, ActivityListaOpcoes.class);
    }

    /** Hands the result that the child screen finished with back to its parent, as Android does. */
    protected static void devolver(Activity filha, Activity pai) {
        assertEquals(true, filha.isFinishing());
        shadowOf(pai).receiveResult(filha.getIntent(), shadowOf(filha).getResultCode(), shadowOf(filha).getResultIntent());
    }

    /** Waits for the list to fill, lays it out and returns the row at that position. */
    protected static View linha(ListView lista, int posicao) {
        esperar(() -> lista.getAdapter() != null);
        shadowOf(lista).populateItems();
        return lista.getChildAt(posicao - lista.getFirstVisiblePosition());
    }

    protected static String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    protected static void tocar(ListView lista, int posicao) {
        lista.performItemClick(linha(lista, posicao), posicao, lista.getItemIdAtPosition(posicao));
    }
}
