/*
 * Drives the login flow against the service stub inherited from ServicoTeste. It covers an empty
 * registration, a normal entry, a wrong password, blocked access, a first login from a new device
 * with a verification code, a code resend, password recovery with a forced change, a menu with
 * hidden options, and logging out. Each case opens the app, acts on the screens' views, and checks
 * field errors, dialog texts or the next started activity. Stopping the stub checks how screens
 * handle an unanswered request.
 */
package br.calvavel.docente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class AutenticacaoTest extends ServicoTeste {

    @Test
    public void matriculaVaziaRecusadaNoCampo() {
        ActivityAutenticacao tela = abrirApp();
        // Clicking with nothing typed must stop at the field, leaving an error on it and opening
        // no new screen.
        tela.findViewById(R.id.btn_login).performClick();
        EditText matricula = tela.findViewById(R.id.editMatricula);
        assertEquals("Por favor, informe a matrícula.", matricula.getError().toString());
        assertTrue(shadowOf(tela).getNextStartedActivity() == null);
    }

    @Test
    public void entraNoMenu() throws Exception {
        // Registration 1001 is expected to reach a menu that shows Faltas and Horarios.
        ActivityListaOpcoes menu = entrarNoMenu("1001", "segredo1", "aparelho-ana");
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnMenuFaltas).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnMenuHorarios).getVisibility());
    }

    @Test
    public void senhaErradaEAcessoBloqueadoMostramAMensagemDoServico() throws Exception {
        aparelhoConhecido("aparelho-ana");
        ActivityAutenticacao tela = abrirApp();
        // A wrong password and an unknown registration get the same message, so the screen does
        // not reveal which one was wrong.
        assertEquals("Matrícula ou senha inválida.", mensagem(dialogo(() -> digitarEEntrar(tela, "1001", "errada"))));
        assertEquals("Matrícula ou senha inválida.", mensagem(dialogo(() -> digitarEEntrar(tela, "9999", "segredo1"))));
        // Registration 1003, from another known device, is expected to get the blocked message
        // instead.
        aparelhoConhecido("aparelho-carla");
        ActivityAutenticacao outra = abrirApp();
        assertEquals("Acesso bloqueado. Procure a secretaria.", mensagem(dialogo(() -> digitarEEntrar(outra, "1003", "segredo3"))));
        // None of the refused attempts may open another screen.
        assertTrue(shadowOf(tela).getNextStartedActivity() == null);
        assertTrue(shadowOf(outra).getNextStartedActivity() == null);
    }

    @Test
    public void aparelhoNovoVerificadoPorCodigoEntraDepoisSemCodigo() throws Exception {
        ActivityAutenticacao tela = abrirApp();
        // The device file exists as soon as the app opens, before any login.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "deviceOpt").exists());
        digitarEEntrar(tela, "1001", "segredo1");
        // An unknown device is sent to the code check instead of the menu.
        ActivityVerificacao verificacao = proxima(tela, ActivityVerificacao.class);
        assertEquals("Um código de verificação foi enviado para ana.souza@escola.br.",
                ((TextView) verificacao.findViewById(R.id.textViewVerificacao)).getText().toString());

        EditText codigo = verificacao.findViewById(R.id.editVerificacao);
        // Picks a code certain to differ from the one the stub issued: if that was 000000 it types
        // 111111, otherwise 000000.
        codigo.setText("000000".equals(servico.codigos.get("1001")) ? "111111" : "000000");
        assertEquals("Código de verificação inválido.",
                mensagem(dialogo(() -> verificacao.findViewById(R.id.btn_verificar_codigo).performClick())));

        // The code the stub recorded for 1001 passes and leads to the menu.
        codigo.setText(servico.codigos.get("1001"));
        verificacao.findViewById(R.id.btn_verificar_codigo).performClick();
        proxima(verificacao, ActivityListaOpcoes.class);

        // the same device, started again, is now known to the service
        ActivityAutenticacao denovo = abrirApp();
        digitarEEntrar(denovo, "1001", "segredo1");
        proxima(denovo, ActivityListaOpcoes.class);
    }

    @Test
    public void reenviarCodigoMostraAMensagem() throws Exception {
        ActivityAutenticacao tela = abrirApp();
        digitarEEntrar(tela, "1001", "segredo1");
        ActivityVerificacao verificacao = proxima(tela, ActivityVerificacao.class);
        // Dropping the recorded code lets the check below prove that the resend issued a new one.
        servico.codigos.remove("1001");
        assertEquals("Um código de verificação foi enviado para ana.souza@escola.br.",
                mensagem(dialogo(() -> verificacao.findViewById(R.id.btn_reenviar_codigo).performClick())));
        assertTrue(servico.codigos.get("1001") != null);
        // The resend button must still be usable after the answer.
        assertTrue(verificacao.findViewById(R.id.btn_reenviar_codigo).isEnabled());

        // a resend that gets no answer is a failure, not the earlier message
        servico.stop();
        assertEquals("Não foi possível estabelecer conexão com a internet, por favor verifique sua disponibilidade de rede e tente novamente.",
                mensagem(dialogo(() -> verificacao.findViewById(R.id.btn_reenviar_codigo).performClick())));
    }

    @Test
    public void recuperarSenhaLevaATrocaDeSenhaEDepoisAoMenu() throws Exception {
        aparelhoConhecido("aparelho-ana");
        ActivityAutenticacao tela = abrirApp();
        ((EditText) tela.findViewById(R.id.editMatricula)).setText("1001");
        assertEquals("Uma nova senha foi enviada para ana.souza@escola.br.",
                mensagem(dialogo(() -> tela.findViewById(R.id.btn_reenvio).performClick())));

        // Logs in with the password the stub recorded as sent, which the service then requires to
        // be changed.
        AlertDialog aviso = dialogo(() -> digitarEEntrar(tela, "1001", servico.senhasEnviadas.get("1001")));
        assertEquals("Sua senha precisa ser trocada.", mensagem(aviso));
        // The notice is confirmed with OK before the password-change screen is looked up.
        ok(aviso);
        ActivityTrocaSenha troca = proxima(tela, ActivityTrocaSenha.class);

        EditText nova = troca.findViewById(R.id.editNovaSenha);
        EditText confirmacao = troca.findViewById(R.id.editConfirmNovaSenha);
        nova.setText("novasenha1");
        confirmacao.setText("outrasenha");
        // Different entries are reported as an error on the confirmation field, not in a dialog.
        troca.findViewById(R.id.btn_trocar_senha).performClick();
        assertEquals("As senhas informadas não conferem.", confirmacao.getError().toString());

        nova.setText("abc");
        confirmacao.setText("abc");
        // Matching 3-character entries pass the match check but fail the 6-character minimum,
        // which is shown as a dialog.
        assertEquals("A senha deve ter pelo menos 6 caracteres.",
                mensagem(dialogo(() -> troca.findViewById(R.id.btn_trocar_senha).performClick())));

        nova.setText("novasenha1");
        confirmacao.setText("novasenha1");
        troca.findViewById(R.id.btn_trocar_senha).performClick();
        proxima(troca, ActivityListaOpcoes.class);

        ActivityAutenticacao denovo = abrirApp();
        // The new password works on a fresh login.
        digitarEEntrar(denovo, "1001", "novasenha1");
        proxima(denovo, ActivityListaOpcoes.class);

        // back on the change screen, an attempt that gets no answer is not the earlier success
        servico.stop();
        assertEquals("Não foi possível realizar a troca de senha, por favor tente novamente mais tarde",
                mensagem(dialogo(() -> troca.findViewById(R.id.btn_trocar_senha).performClick())));
        // The failed attempt must start no screen.
        assertTrue(shadowOf(troca).getNextStartedActivity() == null);
    }

    @Test
    public void recuperarSenhaDeMatriculaDesconhecida() {
        ActivityAutenticacao tela = abrirApp();
        ((EditText) tela.findViewById(R.id.editMatricula)).setText("9999");
        // Unknown registration 9999 gets its own message on recovery, unlike at login, where it
        // shares the wrong-password message.
        assertEquals("Matrícula não encontrada.", mensagem(dialogo(() -> tela.findViewById(R.id.btn_reenvio).performClick())));
    }

    @Test
    public void menuDoTipoCEscondeFaltasEHorarios() throws Exception {
        // Visibility is decided per user: 1002 hides two options that 1001 shows.
        ActivityListaOpcoes menu = entrarNoMenu("1002", "segredo2", "aparelho-bruno");
        assertEquals(View.GONE, menu.findViewById(R.id.btnMenuFaltas).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnMenuHorarios).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnMenuNotas).getVisibility());
    }

    @Test
    public void sairVoltaATelaDeEntrada() throws Exception {
        ActivityListaOpcoes menu = entrarNoMenu("1001", "segredo1", "aparelho-ana");
        menu.findViewById(R.id.btnMenuSair).performClick();
        // Logging out finishes the menu with the AUTHENTICATION extra set to true, the same result
        // Utils.returnTo builds for an expired session.
        assertTrue(menu.isFinishing());
        assertTrue(shadowOf(menu).getResultIntent().getBooleanExtra("AUTHENTICATION", false));
    }
}
