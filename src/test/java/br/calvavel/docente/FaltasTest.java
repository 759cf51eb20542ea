/*
 * Drives the absences flow of the app under Robolectric against the local school service that
 * ServicoTeste starts before each test. The flow covers signing in, the month's lesson list, the
 * students of a class split into one tab per lesson, the confirmation screen for lesson content,
 * and the answers the service gives. Helpers chain one screen to the next through proxima, and
 * linha reads rows only once the list has an adapter. A fresh service is built for every test, so
 * absences and content sent in one test are seen only when the same test reopens a class.
 */
package br.calvavel.docente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;

public class FaltasTest extends ServicoTeste {

    /**
     * Each call signs in again and opens a new lesson list, which is how the tests reopen a class
     * and see what the service stored.
     */
    static ActivityFaltaAula abrirFaltas() throws Exception {
        ActivityListaOpcoes menu = entrarNoMenu("1001", "segredo1", "aparelho-ana");
        menu.findViewById(R.id.btnMenuFaltas).performClick();
        return proxima(menu, ActivityFaltaAula.class);
    }

    /** Taps the class at that position and waits for every lesson's tab. */
    static ActivityFaltaAluno abrirAula(ActivityFaltaAula aulas, int posicao) {
        tocar(aulas.findViewById(R.id.listaFaltaAula), posicao);
        ActivityFaltaAluno tela = proxima(aulas, ActivityFaltaAluno.class);
        // The flag is a static field of the screen class, polled by esperar while it idles the
        // main looper, because the students arrive from a background task.
        esperar(() -> ActivityFaltaAluno.listViewCarregado);
        return tela;
    }

    static ListView aba(ActivityFaltaAluno tela, int indice) {
        TabHost abas = tela.findViewById(R.id.th_set_menu_tabhost);
        // getCurrentView returns only the selected tab's content, so the tab is selected first,
        // and it stays selected after the call.
        abas.setCurrentTab(indice);
        return (ListView) abas.getCurrentView();
    }

    static CompoundButton presenca(ActivityFaltaAluno tela, int aba, int aluno) {
        // A checked switch means the student is present, so tocarSwitch on a checked one records
        // an absence.
        return linha(aba(tela, aba), aluno).findViewById(R.id.switchFalta);
    }

    /** A tap by the user's finger: the app acts only on a pressed switch. */
    static void tocarSwitch(CompoundButton chave) {
        // The pressed flag is cleared after the click so it does not carry over to later taps in
        // the same test.
        chave.setPressed(true);
        chave.performClick();
        chave.setPressed(false);
    }

    static EditText conteudo(ActivityFaltaConfirmacao tela, int aula) {
        return linha(tela.findViewById(R.id.listaPlanoDidatico), aula).findViewById(R.id.editFaltaPlanoDidatico);
    }

    @Test
    public void aulasDoMesSobOsSeusDias() throws Exception {
        // The list mixes date separator rows with lesson rows, and separators take adapter
        // positions. Positions 0, 3 and 5 are dates, 1 and 2 are lessons of 15/12, and the count
        // of 7 includes the date rows.
        ListView lista = abrirFaltas().findViewById(R.id.listaFaltaAula);
        assertEquals("15/12/2026", texto(linha(lista, 0), R.id.separator));
        assertEquals("Matemática", texto(linha(lista, 1), R.id.txtFaltaDisciplina));
        assertEquals("Turma: 3A", texto(linha(lista, 1), R.id.txtFaltaTurma));
        assertEquals("Física", texto(linha(lista, 2), R.id.txtFaltaDisciplina));
        assertEquals("17/12/2026", texto(linha(lista, 3), R.id.separator));
        assertEquals("01/12/2026", texto(linha(lista, 5), R.id.separator));
        assertEquals(7, lista.getAdapter().getCount());
    }

    @Test
    public void aulaDuplaTemUmaAbaPorAulaComOsSeusAlunos() throws Exception {
        // Position 1 is the first lesson row, Matemática of 15/12, which this test shows has two
        // lessons.
        ActivityFaltaAluno tela = abrirAula(abrirFaltas(), 1);
        TabHost abas = tela.findViewById(R.id.th_set_menu_tabhost);
        // Tab tags start at 1 while aba indexes from 0, so TAB_TAG_2 is aba 1. No third tag means
        // one tab per lesson.
        assertEquals("Aula 1", shadowOf(shadowOf(abas).getSpecByTag("TAB_TAG_1")).getIndicatorLabel());
        assertEquals("Aula 2", shadowOf(shadowOf(abas).getSpecByTag("TAB_TAG_2")).getIndicatorLabel());
        assertNull(shadowOf(abas).getSpecByTag("TAB_TAG_3"));
        assertEquals("Matemática - 15/12/2026", texto(tela.getWindow().getDecorView(), R.id.txtTituloDisciplina));
        assertEquals(3, aba(tela, 0).getAdapter().getCount());
        assertEquals("Daniel Alves", texto(linha(aba(tela, 0), 0), R.id.txtFaltaNomeAluno));
        // The same student can differ between tabs: student 2 is present in the first lesson and
        // absent in the second. The count of 2 comes from the service's total for the class, not
        // from this tab alone.
        assertTrue(presenca(tela, 0, 2).isChecked());
        assertFalse(presenca(tela, 1, 2).isChecked());
        assertEquals("Qtde de faltas: 2", texto(linha(aba(tela, 1), 2), R.id.txtQtdeFaltas));
    }

    @Test
    public void faltaNumaAulaEmTodasEParaTodos() throws Exception {
        ActivityFaltaAluno tela = abrirAula(abrirFaltas(), 1);
        // One click on the all-lessons box limits the next tap to its own tab: student 0 turns
        // absent in lesson 1 only, while lesson 2 stays checked.
        tela.findViewById(R.id.ckbFaltasTodasAulas).performClick();
        tocarSwitch(presenca(tela, 0, 0));
        assertFalse(presenca(tela, 0, 0).isChecked());
        assertTrue(presenca(tela, 1, 0).isChecked());

        // A second click brings the box back to its starting state, in which a tap in one tab
        // reaches both. Student 1, tapped in lesson 2, is absent in lesson 1 too.
        tela.findViewById(R.id.ckbFaltasTodasAulas).performClick();
        tocarSwitch(presenca(tela, 1, 1));
        assertFalse(presenca(tela, 0, 1).isChecked());
        assertFalse(presenca(tela, 1, 1).isChecked());

        // The all-students switch marks every row of both tabs absent, 2 tabs by 3 students.
        tocarSwitch(tela.findViewById(R.id.switchFaltaTodos));
        for (int aba = 0; aba < 2; aba++)
            for (int aluno = 0; aluno < 3; aluno++)
                assertFalse(presenca(tela, aba, aluno).isChecked());
    }

    @Test
    public void confirmacaoExigeConteudoCopiaEEnviaFaltasEConteudo() throws Exception {
        ActivityFaltaAula aulas = abrirFaltas();
        ActivityFaltaAluno tela = abrirAula(aulas, 1);
        tela.findViewById(R.id.ckbFaltasTodasAulas).performClick();
        // Student 0 becomes absent in the first lesson only, so the send below carries different
        // absences per lesson.
        tocarSwitch(presenca(tela, 0, 0));
        // For this lesson the menu item opens the confirmation screen instead of sending.
        shadowOf(tela).clickMenuItem(R.id.btn_enviar_faltas);
        ActivityFaltaConfirmacao confirmacao = proxima(tela, ActivityFaltaConfirmacao.class);

        // Both content fields are still empty here, so the first send is refused with this dialog.
        assertEquals("Por favor preencha todos os campos.",
                mensagem(dialogo(() -> shadowOf(confirmacao).clickMenuItem(R.id.btn_enviar_faltas))));
        conteudo(confirmacao, 0).setText("Equações do 2º grau");
        // The first row's copy button fills the second lesson's field with the same text. The
        // second row, the last one, shows no copy button.
        linha(confirmacao.findViewById(R.id.listaPlanoDidatico), 0).findViewById(R.id.btn_CopiarConteudo).performClick();
        assertEquals("Equações do 2º grau", conteudo(confirmacao, 1).getText().toString());
        assertEquals(View.GONE, linha(confirmacao.findViewById(R.id.listaPlanoDidatico), 1).findViewById(R.id.btn_CopiarConteudo).getVisibility());

        // the list binds its rows again, as it does when it scrolls: each box keeps one watcher
        EditText caixa = conteudo(confirmacao, 0);
        // assertSame makes the count comparison meaningful: the rebind must reuse this very box,
        // and a watcher added on each bind would raise the count.
        int observadores = shadowOf(caixa).getWatchers().size();
        ((ArrayAdapter<?>) ((ListView) confirmacao.findViewById(R.id.listaPlanoDidatico)).getAdapter()).notifyDataSetChanged();
        assertSame(caixa, conteudo(confirmacao, 0));
        assertEquals(observadores, shadowOf(caixa).getWatchers().size());

        AlertDialog sucesso = dialogo(() -> {
            shadowOf(confirmacao).clickMenuItem(R.id.btn_enviar_faltas_imagem);
            // This check runs inside the action, right after the tap and before esperar idles the
            // looper, so it sees the item disabled while the answer is still pending.
            assertFalse(confirmacao.menu.findItem(R.id.btn_enviar_faltas_imagem).isEnabled());
        });
        assertEquals("Faltas registradas com sucesso.", mensagem(sucesso));
        ok(sucesso);
        // Results are handed back one level at a time. After both, the lesson list is finishing
        // too, so the next check reopens it from a new sign-in.
        devolver(confirmacao, tela);
        devolver(tela, aulas);
        assertTrue(aulas.isFinishing());

        ActivityFaltaAluno denovo = abrirAula(abrirFaltas(), 1);
        // The stored absence is in lesson 1 only. Lesson 2 still shows student 0 present, and
        // student 2's absence in lesson 2 is kept.
        assertFalse(presenca(denovo, 0, 0).isChecked());
        assertEquals("Qtde de faltas: 2", texto(linha(aba(denovo, 0), 0), R.id.txtQtdeFaltas));
        assertTrue(presenca(denovo, 1, 0).isChecked());
        assertFalse(presenca(denovo, 1, 2).isChecked());
        shadowOf(denovo).clickMenuItem(R.id.btn_enviar_faltas);
        ActivityFaltaConfirmacao outra = proxima(denovo, ActivityFaltaConfirmacao.class);
        // The content typed and copied earlier comes back in both lessons' fields.
        assertEquals("Equações do 2º grau", conteudo(outra, 0).getText().toString());
        assertEquals("Equações do 2º grau", conteudo(outra, 1).getText().toString());
    }

    @Test
    public void aulaEncerradaParaFaltasEnviaSoOConteudo() throws Exception {
        // Position 6 is a lesson closed for absences but open for content. The screen asks at load
        // time, disables the switches and hides the all-lessons box.
        ActivityFaltaAluno tela = abrirAula(abrirFaltas(), 6);
        AlertDialog pergunta = dialogoDe(tela);
        assertEquals("O lançamento de faltas só é permitido no dia da aula. Deseja editar o contéudo da aula?", mensagem(pergunta));
        assertFalse(presenca(tela, 0, 0).isEnabled());
        assertEquals(View.GONE, tela.findViewById(R.id.linearLayoutFaltasTodasAulas).getVisibility());
        ok(pergunta);
        ActivityFaltaConfirmacao confirmacao = proxima(tela, ActivityFaltaConfirmacao.class);
        // The field starts with the content the service already holds for that lesson.
        assertEquals("Frações", conteudo(confirmacao, 0).getText().toString());
        conteudo(confirmacao, 0).setText("Frações equivalentes");
        // Here the same menu item sends, and the answer names content, not absences.
        AlertDialog sucesso = dialogo(() -> shadowOf(confirmacao).clickMenuItem(R.id.btn_enviar_faltas));
        assertEquals("Conteúdo registrado com sucesso.", mensagem(sucesso));

        ActivityFaltaAluno denovo = abrirAula(abrirFaltas(), 6);
        // Confirming the question again leads straight to the confirmation screen, which now shows
        // the edited text.
        ok(dialogoDe(denovo));
        assertEquals("Frações equivalentes", conteudo(proxima(denovo, ActivityFaltaConfirmacao.class), 0).getText().toString());
    }

    @Test
    public void conteudoSemRespostaDoServicoMostraAFalha() throws Exception {
        ActivityFaltaAluno tela = abrirAula(abrirFaltas(), 6);
        ok(dialogoDe(tela));
        ActivityFaltaConfirmacao confirmacao = proxima(tela, ActivityFaltaConfirmacao.class);
        conteudo(confirmacao, 0).setText("Frações equivalentes");
        // falhaEm is set only after the screens have loaded, so only the content send gets the
        // bodiless error, which the app shows as the generic failure message.
        falhaEm = "/Teacher/RegistrarConteudo";
        assertEquals(FALHA, mensagem(dialogo(() -> shadowOf(confirmacao).clickMenuItem(R.id.btn_enviar_faltas))));
    }

    @Test
    public void aulaDoTipoISemRespostaDoServicoMostraAFalha() throws Exception {
        // This lesson sends absences directly from the students screen, so the failing path is
        // RegistrarFaltas and no confirmation screen is involved.
        ActivityFaltaAluno tela = abrirAula(abrirFaltas(), 2);
        tocarSwitch(presenca(tela, 0, 0));
        falhaEm = "/Teacher/RegistrarFaltas";
        assertEquals(FALHA, mensagem(dialogo(() -> shadowOf(tela).clickMenuItem(R.id.btn_enviar_faltas))));
    }

    @Test
    public void aulaDoTipoIEnviaDaTelaDosAlunos() throws Exception {
        ActivityFaltaAula aulas = abrirFaltas();
        ActivityFaltaAluno tela = abrirAula(aulas, 2);
        // the absence goes to both lessons of the class
        tocarSwitch(presenca(tela, 0, 0));
        AlertDialog sucesso = dialogo(() -> shadowOf(tela).clickMenuItem(R.id.btn_enviar_faltas));
        assertEquals("Faltas registradas com sucesso.", mensagem(sucesso));
        // No confirmation screen is started: the send went out from this screen.
        assertTrue(shadowOf(tela).getNextStartedActivity() == null);
        ok(sucesso);
        // After OK the screen finishes with FALTA set in its result.
        assertTrue(shadowOf(tela).getResultIntent().getBooleanExtra("FALTA", false));

        ActivityFaltaAluno denovo = abrirAula(abrirFaltas(), 2);
        // Both tabs show the absence, because the single tap was stored for both lessons.
        assertFalse(presenca(denovo, 0, 0).isChecked());
        assertFalse(presenca(denovo, 1, 0).isChecked());
        assertEquals("Qtde de faltas: 2", texto(linha(aba(denovo, 0), 0), R.id.txtQtdeFaltas));
    }
}
