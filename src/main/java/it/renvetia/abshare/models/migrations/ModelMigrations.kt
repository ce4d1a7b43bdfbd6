/*
 * Upgrades the Realm schema one version at a time. Each block runs only when the running counter
 * matches its version, edits Content or AuthData through the dynamic schema, then bumps the
 * counter so the later blocks follow. For example, oldVersion 3 runs the steps for 3, 4 and 5 in
 * order.
 */
package it.renvetia.abshare.models.migrations

import io.realm.DynamicRealm
import io.realm.RealmMigration

class ModelMigrations : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        var myOldVersion = oldVersion
        val schema = realm.schema

        if (myOldVersion == 1L) {
            schema.get("Content")?.addField("feedback", Int::class.java)
            myOldVersion++
        }

        if (myOldVersion == 2L) {
            val schema = schema.get("AuthData")
            schema?.addField( "avatar", Int::class.java)
                    ?.setNullable("avatar", true)
                    ?.addField( "ranking", Int::class.java)
                    ?.setNullable("ranking", true)
                    ?.addField( "nickname", String::class.java)
                    ?.addField( "email", String::class.java)
                    ?.removeField("job_position")
                    ?.removeField("role")
                    ?.removeField("token_type")

            myOldVersion++
        }

        // Aggiunta del campo isActive in Content
        if (myOldVersion == 3L) {
            // Sets the new field to true on every existing Content row instead of leaving its
            // default.
            schema["Content"]?.addField("isActive", Boolean::class.java)
                    ?.transform({ obj -> obj.setBoolean("isActive", true) })
            myOldVersion++
        }

        // Aggiunta del numero di pagina del content
        if (myOldVersion == 4L) {
            // Turns null pages into 1 before page is made non-nullable, so no existing row keeps a
            // null.
            schema["Content"]?.transform({ obj ->
                if (obj.isNull("page")) {
                    obj.setLong("page", 1)
                }
            })
                    ?.setNullable("page", false)
            myOldVersion++
        }

        // Rinomina del campo isActive in active
        if (myOldVersion == 5L) {
            schema["Content"]?.renameField("isActive","active")
        }


    }
}
