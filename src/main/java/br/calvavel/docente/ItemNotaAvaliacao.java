/*
 * Row contract: its view-type number and a builder for its View.
 */
package br.calvavel.docente;

import android.view.LayoutInflater;
import android.view.View;

public interface ItemNotaAvaliacao {
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView);
}
