/*
 * Mock detail view model that fabricates a private content with one attachment each time find is
 * called. Because the constructor is private, get is the way to obtain one, and it builds a new
 * instance on every call.
 */
package it.renvetia.abshare.mock

import io.realm.RealmList
import it.renvetia.abshare.interfaces.INewsDetailViewModel
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.ContentAttachment

class NewsDetailViewModelMock private constructor() : INewsDetailViewModel() {
    /**
     * The id argument is ignored: the content takes a fresh counter id and its attachment the next
     * one, so a call with id 5 may return id 12 with attachment 13; the result is never null.
     */
    override fun find(id: Int): Content? {
        return Content().apply {
            this.id = MockGen.nextId()
            message = MockGen.randomString()
            link = "https://www.androidpolice.com/2020/08/02/five-changes-we-would-make-to-the-oneplus-nord/"
            releaseTime = MockGen.randomDate()
            campaignId = MockGen.randomInt()
            companyId = MockGen.randomInt()
            shares = MockGen.randomInt()
            sharesCount = MockGen.randomInt()
            likes = MockGen.randomInt()
            comments = MockGen.randomInt()
            publishedTime = MockGen.randomDate()
            ogTitle = MockGen.randomString()
            ogDescription = MockGen.randomString()
            ogImage = MockGen.randomImageUrl()
            isPrivate = true
            feedback = 0

        }.apply {
            val attachment = ContentAttachment().apply {
                this.id = MockGen.nextId()
                link = "https://www.w3.org/WAI/ER/tests/xhtml/testfiles/resources/pdf/dummy.pdf"
            }
            this.attachments = RealmList(attachment)
        }
    }

    companion object {
        fun get() = NewsDetailViewModelMock()
    }

}
