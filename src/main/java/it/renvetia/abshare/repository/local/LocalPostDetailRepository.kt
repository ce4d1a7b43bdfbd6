/*
 * Reads Content records from the shared Realm and stores a user's feedback value on a saved
 * Content. The record is matched by whichever of its company, campaign and content ids are set.
 * The ids are read from the passed object first, and the lookup and write then run inside safeExec
 * against the Realm it supplies.
 */
package it.renvetia.abshare.repository.local

import co.evmevan.eggoid.extension.safeExec

import io.realm.Realm

import it.renvetia.abshare.Init
import it.renvetia.abshare.models.Content

class LocalPostDetailRepository {
    private val realm: Realm = Init.realmInstance

    fun find(id: Int): Content? {
        return realm.where(Content::class.java).equalTo("id", id).findFirst()
    }

    fun savePostFeedback(content: Content, feedback: Int) {
        val companyId = content.companyId
        val campaignId = content.campaignId
        val id = content.id

        realm.safeExec { asyncRealm ->
            val query = asyncRealm.where(Content::class.java)

            // Narrow the lookup only by the ids that are known
            companyId?.run { query.equalTo("companyId", this) }
            campaignId?.run { query.equalTo("campaignId", this) }
            id?.run { query.equalTo("id", this) }

            // If all three ids are null, no filter is added and the first stored Content gets the
            // feedback. If nothing matches, nothing is written.
            val content = query.findFirst()
            content?.run {
                this.feedback = feedback
            }
        }
    }
}
