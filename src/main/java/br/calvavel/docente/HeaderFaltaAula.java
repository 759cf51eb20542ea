/*
 * Header row for lists typed by AdapterFaltaAula.RowType. getView reuses convertView when one is
 * given, otherwise inflates falta_aula_header, then shows name in its separator TextView.
 * getViewType reports the enum's ordinal, so reordering RowType changes the number.
 */
package br.calvavel.docente;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class HeaderFaltaAula implements ItemFaltaAula {
    private final String name;

    public HeaderFaltaAula(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        return AdapterFaltaAula.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = null;
        if (convertView == null){
            view = inflater.inflate(R.layout.falta_aula_header, null);
        }
        else {
            view = convertView;
        }
        TextView text = view.findViewById(R.id.separator);
        text.setText(name);
        return view;
    }

}
