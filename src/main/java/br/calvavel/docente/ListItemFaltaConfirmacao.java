/*
 * Row for lists typed by AdapterFaltaConfirmacao.RowType. It shows _NumeroAula, _Assunto,
 * _CodigoAula, _ListaAula and _Indice, and puts _Comentarios in an editable field. Each edit calls
 * ActivityFaltaConfirmacao.AtualizarChamada with the whole row view, while the item's own comment
 * changes only through setComentarios. The copy button is hidden on the last index, and rows with
 * _TipoAula "I" are hidden entirely; _PlanoDidatico and _Alunos are only held for their getters.
 */
package br.calvavel.docente;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public class ListItemFaltaConfirmacao implements ItemFaltaConfirmacao {
    private String _CodigoAula;
    private String _NumeroAula;
    private String _ListaAula;
    private String _Assunto;
    private String _Comentarios;
    private int _Indice;
    private int _UltimoIndice;
    private String _TipoAula;

    private String _PlanoDidatico;
    private List<String> _Alunos;

    /**
     * PlanoDidatico and Alunos come before TipoAula in the parameters, and the Alunos list is kept
     * as the very reference passed in.
     */
    public ListItemFaltaConfirmacao(
            String CodigoAula,
            String NumeroAula,
            String ListaAula,
            String Assunto,
            String Comentarios,
            int Indice,
            int UltimoIndice,
            String PlanoDidatico,
            List<String> Alunos,
            String TipoAula
    ) {
        this._CodigoAula = CodigoAula;
        this._NumeroAula = NumeroAula;
        this._ListaAula = ListaAula;
        this._Assunto = Assunto;
        this._Comentarios = Comentarios;
        this._Indice = Indice;
        this._UltimoIndice = UltimoIndice;
        this._Alunos = Alunos;
        this._PlanoDidatico = PlanoDidatico;
        this._TipoAula = TipoAula;
    }

    @Override
    public int getViewType() {
        return AdapterFaltaConfirmacao.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = null;
        if (convertView == null){
            view = inflater.inflate(R.layout.falta_conf_list_item, null);
        } else {
            view = convertView;
        }
        TextView txtNumAula = view.findViewById(R.id.txtFaltaConfirmAula);
        TextView txtAssunto = view.findViewById(R.id.txtFaltaConfirmAssunto);
        TextView txtCodAula = view.findViewById(R.id.txtFaltaConfirmCodigoAula);
        TextView txtCodLista = view.findViewById(R.id.txtFaltaConfirmCodigoLista);
        EditText txtComentario = view.findViewById(R.id.editFaltaPlanoDidatico);
        TextView txtIndice = view.findViewById(R.id.txtFaltaConfirmIndice);
        Button btnCopiarConteudo = view.findViewById(R.id.btn_CopiarConteudo);

        txtNumAula.setText(_NumeroAula);
        txtAssunto.setText(_Assunto);
        txtCodAula.setText(_CodigoAula);
        txtCodLista.setText(_ListaAula);

        // A recycled row still carries the watcher of its earlier binding: it goes before the
        // text is set, so only this binding's watcher remains.
        if (txtComentario.getTag() instanceof TextWatcher)
            txtComentario.removeTextChangedListener((TextWatcher) txtComentario.getTag());

        // _Comentarios must not be null, since equals is called on it; the literal text "null"
        // shows as an empty field. The text is set before the new watcher is added, so binding
        // never triggers AtualizarChamada.
        txtComentario.setText(_Comentarios.equals("null") ? "" : _Comentarios);
        // The final copy lets the anonymous watcher keep the row view it was bound to.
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
                // Runs after every change, keystroke by keystroke, and passes the row view rather
                // than the new text.
                ActivityFaltaConfirmacao.AtualizarChamada(itemView);
            }
        };
        txtComentario.addTextChangedListener(observador);
        // The tag keeps this watcher so the next binding of the recycled view can find and remove
        // it.
        txtComentario.setTag(observador);

        txtIndice.setText(String.valueOf(_Indice));

        // Only the row whose _Indice equals _UltimoIndice hides the button: with indices 0 to 2
        // and _UltimoIndice 2, rows 0 and 1 show it. Both branches set visibility because a
        // recycled row keeps its previous state.
        if(_Indice == _UltimoIndice){
            btnCopiarConteudo.setVisibility(View.GONE);
        }
        else {
            btnCopiarConteudo.setVisibility(View.VISIBLE);
        }

        // _TipoAula must not be null. A row of type "I" is still bound but made GONE; every other
        // row is made visible again, since a recycled view may have been hidden.
        if(_TipoAula.equals("I")) {
            view.setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public String get_CodigoAula() {
        return _CodigoAula;
    }

    public String get_Comentarios() {
        return _Comentarios;
    }

    public String get_PlanoDidatico() {
        return _PlanoDidatico;
    }

    public List<String> get_Alunos() {
        return _Alunos;
    }

    /**
     * Changes only the stored comment; the field on screen changes only when getView binds again.
     */
    public void setComentarios(String _Comentarios) {
        this._Comentarios = _Comentarios;
    }
}
