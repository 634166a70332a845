/*
 * Reads and writes AudioFeed XML through TikXml without annotation processing. fromXml handles the
 * root element's attributes, then passes each child element to a binder looked up by tag name.
 * That binder fills a ValueHolder, and AudioFeed is built once nothing is left to read. The
 * binders are nested the same way the elements are: "channel" holds its own map for "image" (which
 * holds "url"), "item", "description", "title" and "pubDate". Items go through the config's Item
 * adapter and dates through its Date converter, so both must be registered. toXml writes the same
 * nesting back out.
 */
package com.obnomex.baseapp.podcast.model

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.TypeConverterNotFoundException
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException
import java.util.Date
import java.util.HashMap

/**
 * TikXml TypeAdapter for [AudioFeed], used to parse the XML
 *
 */
class `AudioFeed$$TypeAdapter` : TypeAdapter<AudioFeed> {
	/**
	 * Top-level binders keyed by element name; init registers only "channel".
	 */
	private var childElementBinders = mutableMapOf<String, ChildElementBinder<ValueHolder>>()

	/**
	 * A null value writes nothing. The root tag falls back to "audioFeed", and children are
	 * written in this order: channel/image/url, each item, description, title, pubDate.
	 */
	override fun toXml(writer: XmlWriter?, config: TikXmlConfig?, value: AudioFeed?,
					   elementName: String?) {
		if (value == null) {
			return
		}
		writer!!
		writer.beginElement(elementName ?: "audioFeed")
		writer.beginElement("channel")
		// The image element is written even when imageUrl is null, in which case it is empty.
		writer.beginElement("image")
		value.imageUrl?.let {
			writer.beginElement("url")
			if (value.imageUrl != null) {
				writer.textContent(value.imageUrl)
			}
			writer.endElement()
		}
		writer.endElement()
		if (value._items != null) {
			for (items in value._items) {
				// Each Item is serialized by the adapter registered in config, under the tag
				// "item".
				config!!.getTypeAdapter(Item::class.java)
						.toXml(writer, config, items, "item")
			}
		}
		if (value.description != null) {
			writer.beginElement("description")
			if (value.description != null) {
				writer.textContent(value.description)
			}
			writer.endElement()
		}
		if (value.title != null) {
			writer.beginElement("title")
			if (value.title != null) {
				writer.textContent(value.title)
			}
			writer.endElement()
		}
		value.pubDate?.let {
			writer.beginElement("pubDate")
			if (value.pubDate != null) {
				// TypeConverterNotFoundException is rethrown as is, while any other converter
				// failure is wrapped in IOException, so callers see the same exception type as for
				// reader errors.
				try {
					val dateString = config!!.getTypeConverter(Date::class.java)
							.write(value.pubDate)
					writer.textContent(dateString)
				} catch (e: TypeConverterNotFoundException) {
					throw e
				} catch (e: Exception) {
					throw IOException(e)
				}
			}
			writer.endElement()
		}
		// Closes channel, then the root element.
		writer.endElement()
		writer.endElement()
	}

	/**
	 * Expects the reader inside the root element with its attributes not yet read; the caller
	 * closes the root.
	 */
	@Throws(IOException::class)
	override fun fromXml(reader: XmlReader?, config: TikXmlConfig?): AudioFeed {
		reader!!
		val valueHolder = ValueHolder()
		while (reader.hasAttribute()) {
			val attributeName = reader.nextAttributeName()
			// Names starting with "xmlns" are always skipped. For example, version="2.0" on the
			// root throws under strict config and is skipped otherwise.
			if (config!!.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
				throw IOException(
						"Could not map the xml attribute with the name '"
								+ attributeName
								+ "' at path "
								+ reader.getPath()
								+ " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
			}
			reader.skipAttributeValue()
		}
		// Ends only when the current element has neither a child element nor text left.
		while (true) {
			if (reader.hasElement()) {
				reader.beginElement()
				val elementName = reader.nextElementName()
				val childElementBinder = childElementBinders[elementName]
				if (childElementBinder != null) {
					childElementBinder.fromXml(reader, config, valueHolder)
					// The binder reads only the element's content, so the element is closed here.
					reader.endElement()
				} else {
					if (config!!.exceptionOnUnreadXml()) {
						throw IOException(
								"Could not map the xml element with the tag name <"
										+ elementName
										+ "> at path '"
										+ reader.getPath()
										+ "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
					} else {
						reader.skipRemainingElement()
					}
				}
			} else {
				if (reader.hasTextContent()) {
					if (config!!.exceptionOnUnreadXml()) {
						throw IOException(
								"Could not map the xml element's text content at path '"
										+ reader.getPath()
										+ " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
					} else {
						reader.skipTextContent()
					}
				} else {
					// Fields for missing elements stay null; an absent item list becomes an empty
					// list so AudioFeed gets a non-null _items.
					return AudioFeed(
							valueHolder.title,
							valueHolder.description,
							valueHolder.imageUrl,
							valueHolder._items ?: mutableListOf<Item>(),
							valueHolder.pubDate)
				}
			}

		}
	}

	/**
	 * A mutable holder that all nested binders fill during one fromXml call; a new one per call
	 * keeps separate parses apart.
	 */
	class ValueHolder {
		var title: String? = null
		var description: String? = null
		var imageUrl: String? = null
		var _items: MutableList<Item>? = null
		var pubDate: Date? = null
	}

	/**
	 * The binder tree is built once for each adapter instance and reused by every parse.
	 */
	init {
		// Nested binders mirror the channel and channel/image paths declared on AudioFeed.
		childElementBinders["channel"] = object : NestedChildElementBinder<ValueHolder>(
				false) {

			init {
				// Inside this anonymous object, childElementBinders is the nested binder's own
				// map, not the adapter's. Tags under channel are therefore looked up only here.
				childElementBinders = HashMap()
				childElementBinders["image"] = object : NestedChildElementBinder<ValueHolder>(
						false) {
					init {
						childElementBinders = HashMap()
						childElementBinders["url"] = object : ChildElementBinder<ValueHolder> {

							@Throws(IOException::class)
							override fun fromXml(reader: XmlReader?, config: TikXmlConfig?,
												 value: ValueHolder?) {
								reader!!
								while (reader.hasAttribute()) {
									val attributeName = reader.nextAttributeName()
									if (config!!.exceptionOnUnreadXml() && !attributeName!!.startsWith(
													"xmlns")) {
										throw IOException(
												"Unread attribute '"
														+ attributeName
														+ "' at path "
														+ reader.getPath())
									}
									reader.skipAttributeValue()
								}
								// Reads the url element's text as the image URL; any earlier value
								// is overwritten.
								value!!.imageUrl = reader.nextTextContent()
							}
						}
					}
				}
				childElementBinders["item"] = object : ChildElementBinder<ValueHolder> {

					@Throws(IOException::class)
					override fun fromXml(reader: XmlReader?, config: TikXmlConfig?,
										 value: ValueHolder?) {
						// The list is created on the first item, and items are appended in
						// document order.
						if (value!!._items == null) {
							value._items = mutableListOf<Item>()
						}
						value._items!!.add(
								config!!.getTypeAdapter(Item::class.java)
										.fromXml(reader, config)
						)
					}
				}

				childElementBinders["description"] = object : ChildElementBinder<ValueHolder> {

					@Throws(IOException::class)
					override fun fromXml(reader: XmlReader?, config: TikXmlConfig?,
										 value: ValueHolder?) {
						reader!!
						while (reader.hasAttribute()) {
							val attributeName = reader.nextAttributeName()
							if (config!!.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
								throw IOException(
										"Unread attribute '"
												+ attributeName
												+ "' at path "
												+ reader.getPath())
							}
							reader.skipAttributeValue()
						}
						// Same attribute rule as the root: xmlns names pass, others throw only
						// under strict config.
						value!!.description = reader.nextTextContent()
					}
				}

				childElementBinders["title"] = object : ChildElementBinder<ValueHolder> {

					@Throws(IOException::class)
					override fun fromXml(reader: XmlReader?, config: TikXmlConfig?,
										 value: ValueHolder?) {
						reader!!
						while (reader.hasAttribute()) {
							val attributeName = reader.nextAttributeName()
							if (config!!.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
								throw IOException(
										"Unread attribute '"
												+ attributeName
												+ "' at path "
												+ reader.getPath())
							}
							reader.skipAttributeValue()
						}
						// A repeated title element overwrites the earlier value.
						value!!.title = reader.nextTextContent()
					}
				}

				childElementBinders["pubDate"] = object : ChildElementBinder<ValueHolder> {
					@Throws(IOException::class)
					override fun fromXml(reader: XmlReader?, config: TikXmlConfig?,
										 value: ValueHolder?) {
						reader!!
						while (reader.hasAttribute()) {
							val attributeName = reader.nextAttributeName()
							if (config!!.exceptionOnUnreadXml() && !attributeName.startsWith(
											"xmlns")) {
								throw IOException(
										"Unread attribute '"
												+ attributeName
												+ "' at path "
												+ reader.getPath())
							}
							reader.skipAttributeValue()
						}
						try {
							val stringValue = reader.nextTextContent()
							// The text is turned into a Date by the config's converter, so the
							// accepted date format depends on that converter. Failures are wrapped
							// the same way as in toXml.
							val typeValue = config!!.getTypeConverter(Date::class.java)
									.read(stringValue)
							value!!.pubDate = typeValue
						} catch (e: TypeConverterNotFoundException) {
							throw e
						} catch (e: Exception) {
							throw IOException(e)
						}
					}
				}
			}
		}
	}
}
