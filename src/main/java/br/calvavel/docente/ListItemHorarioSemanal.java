/*
 * Holds one weekly-schedule entry as eleven immutable strings and draws it as a LIST_ITEM row of
 * AdapterHorarioSemanal. getView reuses the recycled row when there is one, otherwise it inflates
 * horario_list_item. It then rewrites every TextView, so nothing from the item that last used the
 * row stays on screen.
 */
package br.calvavel.docente;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Dados de uma aula do horário semanal, cada campo na sua view da linha.
 */
public class ListItemHorarioSemanal implements ItemHorarioSemanal {
    private final String _NomeDisciplina;
    private final String _Data;
    private final String _Hora;
    private final String _HoraFim;
    private final String _Turma;
    private final String _Ano;
    private final String _Semestre;
    private final String _Sala;
    private final String _UnidadeFisica;
    private final String _NomeCurso;
    private final String _Serie;

    public ListItemHorarioSemanal(
            String NomeDisciplina,
            String Data,
            String Hora,
            String HoraFim,
            String Turma,
            String Ano,
            String Semestre,
            String Sala,
            String UnidadeFisica,
            String NomeCurso,
            String Serie
    ) {
        this._NomeDisciplina = NomeDisciplina;
        this._Data = Data;
        this._Hora = Hora;
        this._HoraFim = HoraFim;
        this._Turma = Turma;
        this._Ano = Ano;
        this._Semestre = Semestre;
        this._Sala = Sala;
        this._UnidadeFisica = UnidadeFisica;
        this._NomeCurso = NomeCurso;
        this._Serie = Serie;
    }

    @Override
    public int getViewType() {
        // This is ordinal 0. The adapter reports it per position, so any convertView this item
        // receives came from another row of the same kind.
        return AdapterHorarioSemanal.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = null;
        if (convertView == null){
            // No parent is passed, so the layout attributes on the XML root are not applied as
            // layout parameters.
            view = inflater.inflate(R.layout.horario_list_item, null);
        } else {
            view = convertView;
        }
        ((TextView) view.findViewById(R.id.txtHorarioDisciplina)).setText(_NomeDisciplina);
        ((TextView) view.findViewById(R.id.txtHorarioData)).setText(_Data);
        ((TextView) view.findViewById(R.id.txtHorarioHora)).setText(_Hora);
        ((TextView) view.findViewById(R.id.txtHorarioHoraFim)).setText(_HoraFim);
        ((TextView) view.findViewById(R.id.txtHorarioTurma)).setText("Turma: " + _Turma);
        ((TextView) view.findViewById(R.id.txtHorarioAno)).setText(_Ano);
        ((TextView) view.findViewById(R.id.txtHorarioSemestre)).setText(_Semestre);
        ((TextView) view.findViewById(R.id.txtHorarioSala)).setText(_Sala);
        ((TextView) view.findViewById(R.id.txtHorarioUnidadeFisica)).setText(_UnidadeFisica);
        ((TextView) view.findViewById(R.id.txtHorarioCurso)).setText(_NomeCurso);
        ((TextView) view.findViewById(R.id.txtHorarioSerie)).setText(_Serie);
        return view;
    }
}
