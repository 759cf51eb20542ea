/*
 * Holds one subject with its class, year, semester, course and series, and draws it as a LIST_ITEM
 * row of AdapterNotaDisciplina. getView reuses the recycled row or inflates
 * nota_disciplina_list_item. It then writes all seven fields into their TextViews, so the row
 * carries the values the screen later reads back.
 */
package br.calvavel.docente;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Dados de uma disciplina do docente. ActivityNotaDisciplina lê de volta o código, a turma, o ano
 * e o semestre das views da linha.
 */
public class ListItemNotaDisciplina implements ItemNotaDisciplina {
    /**
     * This is the subject code. It goes to txtNotaCodigoDisciplina, while _NomeDisciplina fills
     * txtNotaDisciplina.
     */
    private final String _Disciplina;
    private final String _NomeDisciplina;
    private final String _Turma;
    private final String _Ano;
    private final String _Semestre;
    private final String _NomeCurso;
    private final String _Serie;

    public ListItemNotaDisciplina(
            String Disciplina,
            String NomeDisciplina,
            String Turma,
            String Ano,
            String Semestre,
            String NomeCurso,
            String Serie
    ) {
        this._Disciplina = Disciplina;
        this._NomeDisciplina = NomeDisciplina;
        this._Turma = Turma;
        this._Ano = Ano;
        this._Semestre = Semestre;
        this._NomeCurso = NomeCurso;
        this._Serie = Serie;
    }

    @Override
    public int getViewType() {
        return AdapterNotaDisciplina.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = null;
        if (convertView == null){
            // Root layout attributes are not applied, since no parent is passed.
            view = inflater.inflate(R.layout.nota_disciplina_list_item, null);
        } else {
            view = convertView;
        }
        ((TextView) view.findViewById(R.id.txtNotaCodigoDisciplina)).setText(_Disciplina);
        ((TextView) view.findViewById(R.id.txtNotaDisciplina)).setText(_NomeDisciplina);
        // só a turma leva rótulo, que ActivityNotaDisciplina retira
        ((TextView) view.findViewById(R.id.txtNotaTurma)).setText("Turma: " + _Turma);
        ((TextView) view.findViewById(R.id.txtNotaAno)).setText(_Ano);
        ((TextView) view.findViewById(R.id.txtNotaSemestre)).setText(_Semestre);
        ((TextView) view.findViewById(R.id.txtNotaCurso)).setText(_NomeCurso);
        ((TextView) view.findViewById(R.id.txtNotaSerie)).setText(_Serie);
        return view;
    }
}
