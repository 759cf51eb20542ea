/*
 * Application subclass holding process-wide session state: a static CookieManager whose store Data
 * reads and fills, plus in-memory tokenId, tipoUsuario and deviceId values, null until set.
 */
package br.calvavel.docente;

import android.app.Application;

import java.net.CookieManager;

public class Docente extends Application{
    public static CookieManager msCookieManager = new CookieManager();

    private String tokenId;
    public String getTokenId() {
        return tokenId;
    }
    public void setTokenId(String newTokenId){tokenId = newTokenId;}

    private String tipoUsuario;
    public String getTipoUsuario(){ return  tipoUsuario; }
    public void setTipoUsuario(String newTipoUsuario) {tipoUsuario = newTipoUsuario;}

    private String deviceId;
    public String getStoredDeviceId(){ return deviceId; }
    public void setDeviceId(String newDeviceId) {deviceId = newDeviceId; }
}
