/*
 * Shows one web page under a toolbar titled Notícias, whose back arrow just finishes the activity.
 * The address comes from the caller's "url" extra. When that extra is absent or empty, the service
 * address bytes in Constantes are decoded as UTF-8 by Utils.convertToString and loaded instead.
 */
package br.calvavel.docente;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Mostra a página do extra "url"; vazio é a página do próprio serviço.
 */
public class ActivityWebView extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("Notícias");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_toolbar_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so a caller waiting for one gets RESULT_CANCELED.
                finish();
            }
        });

        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty())
            url = Utils.convertToString(Constantes.URL_SERVICES);

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(url);
    }
}
