/*
 * Immutable row for lists typed by AdapterFaltaAula.RowType. The constructor fixes sixteen values,
 * and getView writes each of them into a TextView of a recycled or newly inflated
 * falta_aula_list_item row. Strings go in unchanged except Turma, which gets a "Turma: " prefix;
 * booleans and doubles go in as their String.valueOf text. The row's views thus carry every value
 * of the item, including coordinates, radius and flags.
 */
package br.calvavel.docente;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ListItemFaltaAula implements ItemFaltaAula {
    private final String _CodigoDisciplina;
    private final String _NomeDisciplina;
    private final String _Turma;
    private final String _Ano;
    private final String _Semestre;
    private final String _Lista;
    private final String _Dia;
    private final boolean _PermitirLancamento;
    private final String _Curso;
    private final String _Serie;

    private final double _Latitude;
    private final double _Longitude;
    private final double _RaioDistancia;
    private final boolean _PermitirLancamentoConteudo;
    private final String _TipoAula;
    private final String _Mensagem;

    /**
     * Parameter order differs from field order: Dia and PermitirLancamento come before Lista.
     * Latitude, Longitude and RaioDistancia are three adjacent doubles, and many neighbours are
     * Strings, so a swapped argument still compiles and only shows up as wrong values.
     */
    public ListItemFaltaAula(
            String CodigoDisciplina,
            String NomeDisciplina,
            String Turma,
            String Ano,
            String Semestre,
            String Dia,
            boolean PermitirLancamento,
            String Lista,
            String Curso,
            String Serie,
            double Latitude,
            double Longitude,
            double RaioDistancia,
            boolean PermitirLancamentoConteudo,
            String TipoAula,
            String Mensagem
    ) {
        this._CodigoDisciplina = CodigoDisciplina;
        this._NomeDisciplina = NomeDisciplina;
        this._Turma = Turma;
        this._Ano = Ano;
        this._Semestre = Semestre;
        this._Lista = Lista;
        this._Dia = Dia;
        this._PermitirLancamento = PermitirLancamento;
        this._Curso = Curso;
        this._Serie = Serie;
        this._Latitude = Latitude;
        this._Longitude = Longitude;
        this._RaioDistancia = RaioDistancia;
        this._PermitirLancamentoConteudo = PermitirLancamentoConteudo;
        this._TipoAula = TipoAula;
        this._Mensagem = Mensagem;
    }

    @Override
    public int getViewType() {
        return AdapterFaltaAula.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = null;
        if (convertView == null){
            view = inflater.inflate(R.layout.falta_aula_list_item, null);
        } else {
            view = convertView;
        }
        // All sixteen lookups expect the row to come from falta_aula_list_item; a convertView from
        // another layout would give null views and fail at setText.
        TextView txtDisciplina = view.findViewById(R.id.txtFaltaDisciplina);
        TextView txtTurma = view.findViewById(R.id.txtFaltaTurma);
        TextView txtAno = view.findViewById(R.id.txtFaltaAno);
        TextView txtSemestre = view.findViewById(R.id.txtFaltaSemestre);
        TextView txtCodigoDisciplina = view.findViewById(R.id.txtFaltaCodigoDisciplina);
        TextView txtLista = view.findViewById(R.id.txtFaltaLista);
        TextView txtDia = view.findViewById(R.id.txtFaltaData);
        TextView txtPermitirLancamento = view.findViewById(R.id.txtFaltaPermitirLancamento);
        TextView txtCurso = view.findViewById(R.id.txtFaltaCurso);
        TextView txtSerie = view.findViewById(R.id.txtFaltaSerie);
        TextView txtLatitude = view.findViewById(R.id.txtFaltaLatitude);
        TextView txtLongitude = view.findViewById(R.id.txtFaltaLongitude);
        TextView txtRaioDistancia = view.findViewById(R.id.txtFaltaRaioDistancia);
        TextView txtPermitirLancamentoConteudo = view.findViewById(R.id.txtFaltaPermitirLancamentoConteudo);
        TextView txtTipoAula = view.findViewById(R.id.txtFaltaTipoAula);
        TextView txtMensagem = view.findViewById(R.id.txtFaltaMensagem);

        txtDisciplina.setText(_NomeDisciplina);
        // Only Turma is prefixed: "3B" shows "Turma: 3B".
        txtTurma.setText("Turma: " + _Turma);
        txtAno.setText(_Ano);
        txtSemestre.setText(_Semestre);
        txtCodigoDisciplina.setText(_CodigoDisciplina);
        txtLista.setText(_Lista);
        txtDia.setText(_Dia);
        // Booleans render as "true" or "false", and doubles in Java's default form: a radius of
        // 100 shows "100.0", and 0.00001 shows "1.0E-5".
        txtPermitirLancamento.setText(String.valueOf(_PermitirLancamento));
        txtCurso.setText(_Curso);
        txtSerie.setText(_Serie);
        txtLatitude.setText(String.valueOf(_Latitude));
        txtLongitude.setText(String.valueOf(_Longitude));
        txtRaioDistancia.setText(String.valueOf(_RaioDistancia));
        txtPermitirLancamentoConteudo.setText(String.valueOf(_PermitirLancamentoConteudo));
        txtTipoAula.setText(_TipoAula);
        txtMensagem.setText(_Mensagem);

        return view;
    }
}
