/*
 * Parcelable holder of the two strings Aula and Matricula, so instances can travel in a Bundle or
 * Intent. writeToParcel and the Parcel constructor must handle the fields in the same order, Aula
 * first; CREATOR is what Android calls to rebuild them.
 */
package br.calvavel.docente;

import android.os.Parcel;
import android.os.Parcelable;

public class Falta implements Parcelable {
    public String Aula;
    public String Matricula;

    public Falta(String aula, String matricula) {
        this.Aula = aula;
        this.Matricula = matricula;
    }

    protected Falta(Parcel in) {
        Aula = in.readString();
        Matricula = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Aula);
        dest.writeString(Matricula);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Falta> CREATOR = new Creator<Falta>() {
        @Override
        public Falta createFromParcel(Parcel in) {
            return new Falta(in);
        }

        @Override
        public Falta[] newArray(int size) {
            return new Falta[size];
        }
    };
}
