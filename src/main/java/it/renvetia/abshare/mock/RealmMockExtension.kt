/*
 * Writes one mocked AuthData into the Realm, using the last user name from Shared together with a
 * fixed token and ids.
 */
package it.renvetia.abshare.mock

import android.content.Context
import io.realm.Realm
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.util.Avatars
import it.renvetia.abshare.util.Shared

fun Realm.initMock(ctx: Context) {
    val user = AuthData().apply {
        username = Shared.get(ctx).lastUser
        accessToken = "mocked-token"
        userId = Int.MAX_VALUE
        companyId = Int.MAX_VALUE
        isNew = false
        email = "user@mock.ed"
        nickname = "m0ck3d"
        ranking = 1
        avatar = Avatars.AVATAR_0.serverId
        score = 10
    }
    // copyToRealm has to run inside a write transaction, so callers must open one first.
    copyToRealm(user)
}
