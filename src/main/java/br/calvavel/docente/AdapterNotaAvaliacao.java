/*
 * Feeds a ListView with ItemNotaAvaliacao entries, each of which inflates or refills its own row.
 * The adapter only reports each position's row kind, so the ListView hands a recycled view only to
 * an item of the same kind.
 */
package br.calvavel.docente;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class AdapterNotaAvaliacao extends ArrayAdapter<ItemNotaAvaliacao> {

    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    public AdapterNotaAvaliacao(Context context, List<ItemNotaAvaliacao> items) {
        super(context, 0, items);
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The value must be below getViewTypeCount(), which is why items return a RowType ordinal,
        // 0 or 1.
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // o inflater do contexto da lista, para que o android:onClick das linhas chegue à activity
        return getItem(position).getView(LayoutInflater.from(parent.getContext()), convertView);
    }
}
