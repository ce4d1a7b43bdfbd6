package it.renvetia.abshare

import android.widget.Button
import android.widget.EditText
import it.renvetia.abshare.activities.LoginActivity
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.activities.Splashscreen
import it.renvetia.abshare.extensions.getAuthData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartLoginTest : AppTest() {

    @Test
    fun launchLoginAndReachMain() {
        user()
        val splash = launch(Splashscreen::class.java).get()
        val login = launch(LoginActivity::class.java, next(splash, LoginActivity::class.java)).get()
        login.findViewById<EditText>(R.id.username_tv).setText("Mario")
        login.findViewById<EditText>(R.id.psw_et).setText("password1")
        login.findViewById<Button>(R.id.login_btn).performClick()
        next(login, MainActivity::class.java)
        assertEquals("mario", shared.lastUser)
        assertNotNull(Init.realmInstance.getAuthData("mario")?.token)
    }
}
