/*
 * After every page finishes loading, this WebView client injects a script that polls the document
 * height every 200 ms and reports each change to AndroidInterface.updateHeight. The page therefore
 * needs a JavaScript bridge registered under that exact name, or the calls have nowhere to go.
 */
package it.renvetia.abshare.activities

import android.webkit.WebView

import it.renvetia.abshare.views.CustomerWebViewClient

class SetupWebviewClient: CustomerWebViewClient(){
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        view?.loadUrl("javascript:(function() {\n" +
                "var prevH = 0;\n" +
                "var refreshDocHeight = function(){\n" +
                "    console.log(\"Refreshing...\");\n" +
                "    var h = Math.max(document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight);\n" +
                "    if(h != prevH) {\n" +
                "        console.log(\"Update from \"+prevH+\" to \"+h);\n" +
                "        prevH = h;\n" +
                "        AndroidInterface.updateHeight(\"\"+h);\n" +
                "    }\n" +
                "};\n" +
                "window.setInterval(refreshDocHeight, 200);\n" +
                "\n" +
                "})()")


    }


}
