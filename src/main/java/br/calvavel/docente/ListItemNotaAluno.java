/*
 * Holds a student's registration, name and grade, and draws them as an editable grade row of
 * AdapterNotaAluno. Each getView binds the texts and enables the grade field only when posting is
 * allowed. It then hangs a fresh TextWatcher on the field that calls
 * ActivityNotaAluno.AtualizarNota with the row view after every change. The watcher is also kept
 * as the field's tag so the next bind can detach it. getNota and setNota expose the grade, the
 * only mutable field.
 */
package br.calvavel.docente;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Um aluno e a sua nota. As edições da nota são passadas a ActivityNotaAluno.AtualizarNota.
 */
public class ListItemNotaAluno implements ItemNotaAluno {
    private final String _Matricula;
    private final String _Nome;
    private String _Conceito;
    private final boolean _PermitirLancamento;

    public ListItemNotaAluno(String Matricula, String Nome, String Conceito, boolean PermitirLancamento) {
        this._Matricula = Matricula;
        this._Nome = Nome;
        this._Conceito = Conceito;
        this._PermitirLancamento = PermitirLancamento;
    }

    @Override
    public int getViewType() {
        return AdapterNotaAluno.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = null;
        if (convertView == null){
            view = inflater.inflate(R.layout.nota_aluno_list_item, null);
        } else {
            view = convertView;
        }
        ((TextView) view.findViewById(R.id.txtNotaNomeAluno)).setText(_Nome);
        ((TextView) view.findViewById(R.id.txtNotaCodigoAluno)).setText(_Matricula);

        EditText editNota = view.findViewById(R.id.editNota);
        // A linha reciclada ainda traz o observador da vez anterior: sai antes do novo texto.
        if (editNota.getTag() instanceof TextWatcher)
            editNota.removeTextChangedListener((TextWatcher) editNota.getTag());
        // O texto "null" aparece como campo vazio.
        editNota.setText(_Conceito.equals("null") ? "" : _Conceito);
        // Disabling only blocks typing; the watcher below is still attached either way.
        editNota.setEnabled(_PermitirLancamento);
        // The anonymous watcher needs a final reference to the row.
        final View itemView = view;
        TextWatcher observador = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This receives the row view, not this item.
                ActivityNotaAluno.AtualizarNota(itemView);
            }
        };
        // The watcher is added after setText, so filling the field with the stored grade does not
        // call AtualizarNota; only later edits do.
        editNota.addTextChangedListener(observador);
        editNota.setTag(observador);
        return view;
    }

    public String getCodigoAluno() {
        return _Matricula;
    }

    public String getNota() {
        return _Conceito;
    }

    public void setNota(String nota) {
        this._Conceito = nota;
    }
}
