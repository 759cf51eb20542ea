package br.calvavel.docente;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutenticacaoTest {

    @Test
    public void matriculaVaziaRecusadaNoCampo() {
        ActivityAutenticacao activity = Robolectric.buildActivity(ActivityAutenticacao.class).setup().get();
        activity.findViewById(R.id.btn_login).performClick();
        EditText matricula = activity.findViewById(R.id.editMatricula);
        assertEquals("Por favor, informe a matrícula.", matricula.getError().toString());
    }
}
