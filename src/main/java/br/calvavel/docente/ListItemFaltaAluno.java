/*
 * One student row: getView fills a recycled or newly inflated falta_alunos_list_item with
 * _NomeAluno, _CodigoAluno, the absence count and _Aula, and binds a switch. The switch is on when
 * _Falta is false and is enabled only while _PermitirLancamento holds. User toggles go to
 * ActivityFaltaAluno.RegistrarFalta. The setters change only the fields, and the view shows them
 * at the next getView.
 */
package br.calvavel.docente;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class ListItemFaltaAluno implements ItemFaltaAluno {
    private String _CodigoAluno;
    private String _NomeAluno;
    private boolean _Falta;
    private String _QtdeFaltas;
    private String _Aula;
    private boolean _PermitirLancamento;

    /**
     * Defaults: empty texts and _Falta false with entry allowed, so the row shows an enabled,
     * switched-on switch.
     */
    public  ListItemFaltaAluno() {
        _CodigoAluno = "";
        _NomeAluno = "";
        _Falta = false;
        _QtdeFaltas = "";
        _Aula = "";
        _PermitirLancamento = true;
    }

    public ListItemFaltaAluno(String CodigoAluno, String NomeAluno, boolean Falta, String QtdeFaltas, String Aula, boolean PermitirLancamento) {
        this._CodigoAluno = CodigoAluno;
        this._NomeAluno = NomeAluno;
        this._Falta = Falta;
        this._QtdeFaltas = QtdeFaltas;
        this._Aula = Aula;
        this._PermitirLancamento = PermitirLancamento;
    }

    @Override
    public int getViewType() {
        return AdapterFaltaAluno.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = null;
        if (convertView == null){
            view = inflater.inflate(R.layout.falta_alunos_list_item, null);
        } else {
            view = convertView;
        }

        TextView nomeAluno = view.findViewById(R.id.txtFaltaNomeAluno);
        nomeAluno.setText(_NomeAluno);

        TextView codigoAluno = view.findViewById(R.id.txtFaltaCodigoAluno);
        codigoAluno.setText(_CodigoAluno);

        TextView qtdeFaltas = view.findViewById(R.id.txtQtdeFaltas);
        // For example, _QtdeFaltas "3" shows "Qtde de faltas: 3"; with the default constructor the
        // label has nothing after it.
        qtdeFaltas.setText("Qtde de faltas: " + _QtdeFaltas);

        TextView codigoAula = view.findViewById(R.id.txtFaltaCodigoAula);
        codigoAula.setText(_Aula);

        final SwitchCompat switchFalta = view.findViewById(R.id.switchFalta);
        // Checked is the inverse of _Falta, so _Falta true shows the switch off. On a recycled row
        // the earlier binding's listener is still attached while this runs, which is why listeners
        // filter on isPressed.
        switchFalta.setChecked(!_Falta);
        switchFalta.setEnabled(_PermitirLancamento);
        switchFalta.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed screens out changes made from code, such as the setChecked during
                // binding, so only user toggles reach RegistrarFalta. The switch itself is passed
                // on, and this item's _Falta is not updated here.
                if(switchFalta.isPressed()) {
                    ActivityFaltaAluno.RegistrarFalta(switchFalta);
                }
            }
        });

        return view;
    }

    public String get_CodigoAluno() {
        return _CodigoAluno;
    }

    public String get_NomeAluno() {
        return _NomeAluno;
    }

    public String get_QtdeFaltas() {
        return _QtdeFaltas;
    }

    public boolean is_Falta() {
        return _Falta;
    }

    public void set_NomeAluno(String _NomeAluno) {
        this._NomeAluno = _NomeAluno;
    }

    public void set_CodigoAluno(String _CodigoAluno) {
        this._CodigoAluno = _CodigoAluno;
    }

    public void set_Falta(boolean _Falta) {
        this._Falta = _Falta;
    }

    public void set_QtdeFaltas(String _QtdeFaltas) {
        this._QtdeFaltas = _QtdeFaltas;
    }
}
