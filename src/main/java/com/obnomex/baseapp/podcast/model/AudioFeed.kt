/*
 * An RSS-style channel model that TikXml maps from XML: the annotations take title, description,
 * image url, item list and pubDate from under "channel". Building an instance also builds a
 * resource URI for a bundled placeholder drawable through the App singleton's resources, so App
 * must already be set up. The items property gives the parsed list back newest first.
 */
package com.obnomex.baseapp.podcast.model

import android.content.ContentResolver
import android.net.Uri
import com.obnomex.p4p.App
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Path
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml
import de.rponline.smartphone.R
import java.util.Date

@Xml
data class AudioFeed(
	@Path("channel") @PropertyElement val title: String?,
	@Path("channel") @PropertyElement val description: String?,
	@Path("channel/image") @PropertyElement(name = "url") val imageUrl: String?,
	@Element @Path("channel") val _items: List<Item> = mutableListOf(),
	@Path("channel") @PropertyElement val pubDate: Date?
) {

	// Resource URI of the bundled placeholder image for audio articles.
	val placeholderImageUrl = Uri.Builder()
		.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
		.authority(resources.getResourcePackageName(R.drawable.audio_article_placeholder))
		.appendPath(resources.getResourceTypeName(R.drawable.audio_article_placeholder))
		.appendPath(resources.getResourceEntryName(R.drawable.audio_article_placeholder))
		.build()
		.toString()

	/**
	 * There is no backing field, so each read goes to App.getInstance(); this is why the
	 * placeholderImageUrl initializer above can use it even though it is declared later.
	 */
	private val resources
		get() = App.getInstance().resources

	/**
	 * Builds a new list sorted by pubDate, newest first, on every read; _items keeps document
	 * order.
	 */
	val items
		get() = _items.sortedByDescending { it.pubDate }

}
