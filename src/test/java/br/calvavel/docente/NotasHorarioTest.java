/*
 * Drives the timetable, grades, news and session-expiry flows of the app against the local school
 * service, from a fresh sign-in each time. abrirAvaliacao walks the grade screens from the menu to
 * the disciplines, then the assessments, then the students, waiting on each started activity
 * before tapping the next list. Grades typed here pass through the app's input rule, go to the
 * service on send, and are read back by signing in again within the same test. Each test gets a
 * new service with the starting data.
 */
package br.calvavel.docente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NotasHorarioTest extends ServicoTeste {

    /** From the menu to the students of an assessment. */
    static ActivityNotaAluno abrirAvaliacao(ActivityListaOpcoes menu, int disciplina, int avaliacao) {
        menu.findViewById(R.id.btnMenuNotas).performClick();
        ActivityNotaDisciplina disciplinas = proxima(menu, ActivityNotaDisciplina.class);
        // tocar waits through linha for the list's adapter, so each tap lands on loaded rows.
        tocar(disciplinas.findViewById(R.id.listaNotaDisciplina), disciplina);
        ActivityNotaAvaliacao avaliacoes = proxima(disciplinas, ActivityNotaAvaliacao.class);
        tocar(avaliacoes.findViewById(R.id.listaNotaAvaliacao), avaliacao);
        return proxima(avaliacoes, ActivityNotaAluno.class);
    }

    static EditText nota(ActivityNotaAluno tela, int posicao) {
        return linha(tela.findViewById(R.id.listaNotaAluno), posicao).findViewById(R.id.editNota);
    }

    @Test
    public void horarioListaCadaDiaSeguidoDasSuasAulas() throws Exception {
        ActivityListaOpcoes menu = entrarNoMenu("1001", "segredo1", "aparelho-ana");
        menu.findViewById(R.id.btnMenuHorarios).performClick();
        ActivityHorarioSemanal horario = proxima(menu, ActivityHorarioSemanal.class);
        ListView lista = horario.findViewById(R.id.listaHorario);
        // Weekday separator rows take adapter positions as in the lessons list. Positions 0 and 3
        // are days, 1, 2 and 4 are lessons, 5 rows in all.
        assertEquals("Segunda-feira", texto(linha(lista, 0), R.id.separator));
        assertEquals("Matemática", texto(linha(lista, 1), R.id.txtHorarioDisciplina));
        assertEquals("Turma: 3A", texto(linha(lista, 1), R.id.txtHorarioTurma));
        assertEquals("Sala 12", texto(linha(lista, 1), R.id.txtHorarioSala));
        assertEquals("Física", texto(linha(lista, 2), R.id.txtHorarioDisciplina));
        assertEquals("Quarta-feira", texto(linha(lista, 3), R.id.separator));
        assertEquals("07:30", texto(linha(lista, 4), R.id.txtHorarioHora));
        assertEquals(5, lista.getAdapter().getCount());
    }

    @Test
    public void notasDigitadasSaoEnviadasEAparecemAoReabrir() throws Exception {
        ActivityListaOpcoes menu = entrarNoMenu("1001", "segredo1", "aparelho-ana");
        ActivityNotaAluno tela = abrirAvaliacao(menu, 0, 0);
        // Assessment 0 of discipline 0 is P1, still open. Its first student has no grade yet and
        // the third has 6.0.
        assertEquals("P1", ((TextView) tela.findViewById(R.id.txtAvaliacao)).getText().toString());
        assertEquals("", nota(tela, 0).getText().toString());
        assertEquals("6.0", nota(tela, 2).getText().toString());

        // AtualizarNota's cap rule, as typed; a lone point is left as it is
        nota(tela, 0).setText(".");
        assertEquals(".", nota(tela, 0).getText().toString());
        // Two digits with no point are read as one decimal place, so 85 becomes 8.5. The 10.5
        // below, above ten, is capped to 10.
        nota(tela, 0).setText("85");
        assertEquals("8.5", nota(tela, 0).getText().toString());
        nota(tela, 1).setText("10.5");
        assertEquals("10", nota(tela, 1).getText().toString());

        AlertDialog sucesso = dialogo(() -> shadowOf(tela).clickMenuItem(R.id.btn_enviar_faltas));
        assertEquals("Notas registradas com sucesso.", mensagem(sucesso));
        ok(sucesso);
        // On OK the screen finishes with NOTA set in its result.
        assertTrue(shadowOf(tela).getResultIntent().getBooleanExtra("NOTA", false));

        ActivityNotaAluno denovo = abrirAvaliacao(entrarNoMenu("1001", "segredo1", "aparelho-ana"), 0, 0);
        // Reading back after a new sign-in shows what the service stored, including the untouched
        // 6.0.
        assertEquals("8.5", nota(denovo, 0).getText().toString());
        assertEquals("10", nota(denovo, 1).getText().toString());
        assertEquals("6.0", nota(denovo, 2).getText().toString());
    }

    @Test
    public void avaliacaoEncerradaMostraAMensagemESemEnvio() throws Exception {
        ActivityListaOpcoes menu = entrarNoMenu("1001", "segredo1", "aparelho-ana");
        // Assessment 1 is closed: the message names its deadline, the grade fields are read-only,
        // and both send items are disabled.
        ActivityNotaAluno tela = abrirAvaliacao(menu, 0, 1);
        assertEquals("O lançamento desta avaliação é permitido até o dia 05/12/2026.", mensagem(dialogoDe(tela)));
        assertEquals("9.0", nota(tela, 0).getText().toString());
        assertFalse(nota(tela, 0).isEnabled());
        assertFalse(tela.menu.findItem(R.id.btn_enviar_faltas).isEnabled());
        assertFalse(tela.menu.findItem(R.id.btn_enviar_faltas_imagem).isEnabled());
    }

    @Test
    public void notaRecusadaPeloServicoMostraASuaMensagem() throws Exception {
        ActivityListaOpcoes menu = entrarNoMenu("1001", "segredo1", "aparelho-ana");
        ActivityNotaAluno tela = abrirAvaliacao(menu, 0, 0);
        // -1 is left as typed by the input rule and reaches the service. The service refuses any
        // value below 0 or above 10 and names the student, here matrícula 2001 of the first row.
        nota(tela, 0).setText("-1");
        AlertDialog recusa = dialogo(() -> shadowOf(tela).clickMenuItem(R.id.btn_enviar_faltas));
        assertEquals("Nota inválida para o aluno 2001: -1.", mensagem(recusa));
        // A refusal keeps the screen open, unlike the success dialog's OK, which finishes it.
        assertFalse(tela.isFinishing());
    }

    @Test
    public void envioDeNotasSemRespostaDoServicoMostraAFalha() throws Exception {
        ActivityNotaAluno tela = abrirAvaliacao(entrarNoMenu("1001", "segredo1", "aparelho-ana"), 0, 0);
        nota(tela, 0).setText("7");
        // The failure is set after loading, so only the grade send gets the bodiless 500 and its
        // generic message.
        falhaEm = "/Teacher/RegistrarNotas";
        assertEquals(FALHA, mensagem(dialogo(() -> shadowOf(tela).clickMenuItem(R.id.btn_enviar_faltas))));
    }

    @Test
    public void noticiasCarregamAPaginaDoServico() throws Exception {
        ActivityListaOpcoes menu = entrarNoMenu("1001", "segredo1", "aparelho-ana");
        menu.findViewById(R.id.btnMenuNoticias).performClick();
        ActivityWebView noticias = proxima(menu, ActivityWebView.class);
        // The shadow WebView only records the address it was asked to load, so the page is then
        // fetched over HTTP from the service's answer to GET /.
        String endereco = shadowOf((WebView) noticias.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(Utils.convertToString(Constantes.URL_SERVICES), endereco);
        try (InputStream pagina = new URL(endereco).openStream()) {
            assertTrue(new String(pagina.readAllBytes(), StandardCharsets.UTF_8).contains("Conselho de classe"));
        }
    }

    @Test
    public void sessaoExpiradaVoltaATelaDeEntrada() throws Exception {
        ActivityListaOpcoes menu = entrarNoMenu("1001", "segredo1", "aparelho-ana");
        // Dropping every session makes the service answer INVALID_SESSION to the next session
        // call, here the timetable load.
        servico.encerrarSessoes();
        menu.findViewById(R.id.btnMenuHorarios).performClick();
        ActivityHorarioSemanal horario = proxima(menu, ActivityHorarioSemanal.class);
        AlertDialog aviso = dialogoDe(horario);
        assertEquals("Sua sessão expirou. Por favor, entre novamente.", mensagem(aviso));
        ok(aviso);
        // The expiry OK finishes the timetable screen. Passing its result up makes the menu finish
        // too, with AUTHENTICATION set in its own result.
        devolver(horario, menu);
        assertTrue(menu.isFinishing());
        assertTrue(shadowOf(menu).getResultIntent().getBooleanExtra("AUTHENTICATION", false));
    }
}
