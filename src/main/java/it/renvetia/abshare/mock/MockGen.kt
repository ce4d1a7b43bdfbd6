/*
 * Supplies random filler values and increasing ids for the mock data. Every random value comes
 * from kotlin.random.Random through randomInt, whose upper bound is exclusive. The id counter
 * lives in this object, so every class calling nextId draws from one sequence for the life of the
 * process.
 */
package it.renvetia.abshare.mock

import java.util.Calendar
import java.util.Date
import kotlin.random.Random

object MockGen {
    private var lastId = 0
    private val randomStrings = arrayOf(
        "Lorem ipsum dolor sit amet, consectetur adipiscing elit",
        "Morbi odio enim, sagittis eget consectetur et, venenatis ut eros",
        "Curabitur rutrum orci id eros auctor aliquet", "Nulla bibendum aliquet mollis",
        "Nullam in blandit velit, ut ullamcorper enim. Interdum et malesuada fames ac" +
                " ante ipsum primis in faucibus",
        "Curabitur commodo at purus at tincidunt. Vestibulum lacinia scelerisque sodales",
        "Donec ac suscipit ex, convallis lacinia leo. Phasellus rhoncus sed urna sed feugiat",
        "Fusce quis enim sed lorem fermentum pulvinar. Aenean quis turpis nisi",
        "Etiam blandit, purus quis varius auctor, augue leo facilisis dolor, vel viverra leo enim in nunc",
        "Mauris cursus faucibus orci. Nullam eu dui non nisl maximus molestie sed vitae " +
                "metus"
    )

    private val randomImageLinks = arrayOf(
        "https://www.quinlive.it/wp-content/uploads/2017/09/imm-news-ABS-def.JPG.png",
        "http://cdn3.nflximg.net/images/3090/2043090.jpg",
        "http://cdn3.nflximg.net/images/3093/2043093.jpg",
        "https://demo.phpgang.com/crop-images/demo_files/pool.jpg",
        "http://hdwpro.com/wp-content/uploads/2015/12/Birds-Image.jpg",
        "http://eskipaper.com/images/image-2.jpg"
    )

    /**
     * The defaults give 3..29; from must be less than until, or Random throws
     * IllegalArgumentException.
     */
    fun randomInt(from: Int = 3, until: Int = 30) = Random.nextInt(from, until)

    /**
     * Passing the array size as the exclusive bound makes every index from 0 to size-1 reachable.
     */
    fun randomString() = randomStrings[randomInt(0, randomStrings.size)]
    /**
     * The first call returns 1, the next 2, and so on.
     */
    fun nextId(): Int {
        return ++lastId
    }

    /**
     * Starts from the current time, so the time of day is kept; days stop at 27, which exists in
     * every month, so setting the month afterwards cannot roll the date over.
     */
    fun randomDate(): Date {
        Calendar.getInstance().let {
            it.set(Calendar.DAY_OF_MONTH, randomInt(1, 28))
            it.set(Calendar.MONTH, randomInt(0, 11))
            it.set(Calendar.YEAR, randomInt(2015, 2019))
            return it.time
        }
    }

    fun randomImageUrl() = randomImageLinks[randomInt(0, randomImageLinks.size)]
}
