/*
 * Main menu that opens the absences, grades, timetable and news screens, or returns to
 * authentication. Teachers whose user type is "C" do not see the absences and timetable buttons.
 * Every screen is started with request code 1, so onActivityResult can send the user back to
 * authentication when a child returns the AUTHENTICATION extra.
 */
package br.calvavel.docente;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class ActivityListaOpcoes extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_opcoes);

        // Only the two buttons are hidden; faltas and horario themselves do not check the user
        // type.
        if(((Docente)this.getApplication()).getTipoUsuario().equals("C")){
            Button btnMenuFaltas = findViewById(R.id.btnMenuFaltas);
            btnMenuFaltas.setVisibility(View.GONE);

            Button btnMenuHorarios = findViewById(R.id.btnMenuHorarios);
            btnMenuHorarios.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child screen is started with request code 1, so this one check covers all of them.
        if(requestCode == 1 && resultCode == RESULT_OK){
            if(data.hasExtra("AUTHENTICATION")){
                Utils.returnTo(this, "AUTHENTICATION");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * These public methods each take a View, the signature Android requires for click handlers
     * declared in a layout.
     */
    public void sair(View view){
        Utils.returnTo(this, "AUTHENTICATION");
    }

    public void noticias(View view){
        Intent intent = new Intent(this, ActivityWebView.class);
        // An empty url extra is passed to ActivityWebView.
        intent.putExtra("url", "");
        startActivityForResult(intent, 1);
    }

    public void faltas(View view){
        startActivityForResult(new Intent(this, ActivityFaltaAula.class), 1);
    }

    public void notas(View view){
        startActivityForResult(new Intent(this, ActivityNotaDisciplina.class), 1);
    }

    public void horario(View view){
        startActivityForResult(new Intent(this, ActivityHorarioSemanal.class), 1);
    }

}
