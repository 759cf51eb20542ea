/*
 * Header row for lists typed by AdapterHorarioSemanal.RowType. getView reuses convertView when
 * present, else inflates horario_header, then puts name in the separator TextView. The view type
 * is the enum ordinal, so reordering RowType changes it.
 */
package br.calvavel.docente;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class HeaderHorarioSemanal implements ItemHorarioSemanal {
    private final String name;

    public HeaderHorarioSemanal(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        return AdapterHorarioSemanal.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = null;
        if (convertView == null){
            view = inflater.inflate(R.layout.horario_header, null);
        }
        else {
            view = convertView;
        }
        TextView text = view.findViewById(R.id.separator);
        text.setText(name);
        return view;
    }

}
