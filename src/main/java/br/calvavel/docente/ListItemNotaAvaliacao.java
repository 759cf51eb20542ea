/*
 * Holds one assessment's description, posting permission and two dates, and draws them as a
 * LIST_ITEM row of AdapterNotaAvaliacao. It reuses the recycled row when given one and otherwise
 * inflates nota_avaliacao_list_item. The permission is written as text into a view like the other
 * fields, so it travels with the row.
 */
package br.calvavel.docente;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Dados de uma avaliação. ActivityNotaAvaliacao lê de volta cada campo das views da linha.
 */
public class ListItemNotaAvaliacao implements ItemNotaAvaliacao {
    private final String _Descricao;
    private final boolean _PermitirLancamento;
    private final String _Data;
    private final String _DataDivulgacao;

    public ListItemNotaAvaliacao(String Descricao, boolean PermitirLancamento, String Data, String DataDivulgacao) {
        this._Descricao = Descricao;
        this._PermitirLancamento = PermitirLancamento;
        this._Data = Data;
        this._DataDivulgacao = DataDivulgacao;
    }

    @Override
    public int getViewType() {
        // This is ordinal 0 of AdapterNotaAvaliacao.RowType, below that adapter's view type count
        // of 2.
        return AdapterNotaAvaliacao.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = null;
        if (convertView == null){
            view = inflater.inflate(R.layout.nota_avaliacao_list_item, null);
        } else {
            view = convertView;
        }
        ((TextView) view.findViewById(R.id.txtNotaAvaliacao)).setText(_Descricao);
        // "true" ou "false", que a tela compara com "true"
        ((TextView) view.findViewById(R.id.txtNotaPermitirLancamento)).setText(String.valueOf(_PermitirLancamento));
        ((TextView) view.findViewById(R.id.txtNotaData)).setText(_Data);
        ((TextView) view.findViewById(R.id.txtNotaDataDivulgacao)).setText(_DataDivulgacao);
        // Every field is rewritten on each call, so a recycled row keeps nothing from its previous
        // item.
        return view;
    }
}
