/*
 * Reads and writes an Item as XML with the TikXml streaming reader and writer, using one handler
 * per known child tag. fromXml walks the item's children in document order and gathers values into
 * a mutable ValueHolder. It builds the immutable Item only at the end, so the tags may appear in
 * any order. Text elements skip their attributes and keep the text, enclosure and itunes:image
 * each supply one attribute, and pubDate goes through the configured Date converter. toXml writes
 * the same tags back; it always emits enclosure and itunes:image and leaves out the other fields
 * when they are null.
 */
package com.obnomex.baseapp.podcast.model

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.TypeConverterNotFoundException
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.AttributeBinder
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException
import java.util.Date

/**
 * The binder map is filled once in init and only read after that. Each fromXml call makes its own
 * ValueHolder, so no per-item state lives on the adapter.
 */
class `Item$$TypeAdapter` : TypeAdapter<Item> {

    /**
     * Mutable scratch copy of Item's constructor arguments. Every field starts null, so a tag that
     * never appears gives null in the Item, and a tag that appears twice keeps its last value.
     */
    class ValueHolder {
        var audioUrl: String? = null
        var author: String? = null
        var description: String? = null
        var duration: String? = null
        var guid: String? = null
        var imageUrl: String? = null
        var pubDate: Date? = null
        var subtitle: String? = null
        var title: String? = null
    }

    /**
     * Keyed by the exact tag name including any prefix, such as itunes:duration. fromXml looks up
     * each child tag here and treats a miss as an unknown element.
     */
    private val childElementBinders: MutableMap<String, ChildElementBinder<ValueHolder>> = hashMapOf()

    init {
        // enclosure carries its data in the url attribute rather than in text, so it is bound
        // through an attribute binder instead of reading text content.
        childElementBinders["enclosure"] = object : NestedChildElementBinder<ValueHolder>(false) {
            init {
                attributeBinders = hashMapOf()
                attributeBinders["url"] = object : AttributeBinder<ValueHolder> {
                    override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                        value.audioUrl = reader.nextAttributeValue()
                    }
                }
            }
        }
        childElementBinders["description"] = object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                // Attributes on this tag are not mapped. In strict mode (exceptionOnUnreadXml) any
                // attribute other than an xmlns declaration aborts parsing; otherwise each value
                // is skipped so the reader reaches the text content.
                while(reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '" + attributeName + "' at path "
                                + reader.path)
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                value.description = reader.nextTextContent()
            }
        }
        // Same attribute handling as description; only the holder field that receives the text
        // differs, and the same holds for the other text binders.
        childElementBinders["guid"] = object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                while(reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '" + attributeName + "' at path "
                                + reader.path)
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                value.guid = reader.nextTextContent()
            }
        }
        childElementBinders["title"] = object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                while(reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '" + attributeName + "' at path "
                                + reader.path)
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                value.title = reader.nextTextContent()
            }
        }
        childElementBinders["itunes:subtitle"] = object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                while(reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '" + attributeName + "' at path "
                                + reader.path)
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                value.subtitle = reader.nextTextContent()
            }
        }
        childElementBinders["itunes:author"] = object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                while(reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '" + attributeName + "' at path "
                                + reader.path)
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                value.author = reader.nextTextContent()
            }
        }
        childElementBinders["pubDate"] = object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                // Check for attributes
                while(reader.hasAttribute()) {

                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '" + attributeName + "' at path "
                                + reader.getPath())
                    }else{
                        reader.skipAttributeValue()
                    }
                }

                // The Date converter comes from the TikXml configuration, so the accepted pubDate
                // text format is decided where TikXml is built, not here.
                val typeConverter = config.getTypeConverter<Date>(Date::class.java)
                try {
                    value.pubDate = typeConverter.read(reader.nextTextContent())
                }catch (e: TypeConverterNotFoundException) {
                    throw e
                }catch (e: Exception) {
                    throw IOException(e)
                }
            }
        }


        // Like enclosure, itunes:image is read only for its href attribute.
        childElementBinders["itunes:image"] = object : NestedChildElementBinder<ValueHolder>(false) {
            init {
                attributeBinders = hashMapOf()
                attributeBinders["href"] = object : AttributeBinder<ValueHolder> {
                    override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                        value.imageUrl = reader.nextAttributeValue()
                    }

                }
            }
        }
        // Kept as raw text; Item turns it into milliseconds and mm:ss itself when it is
        // constructed.
        childElementBinders["itunes:duration"] = object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                while(reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '" + attributeName + "' at path "
                                + reader.path)
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                value.duration = reader.nextTextContent()
            }
        }
    }


    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): Item {

        // A fresh holder for each call keeps values from one item out of the next.
        val holder = ValueHolder()
        // Check for attributes
        while(reader.hasAttribute()) {
            val attributeName = reader.nextAttributeName()

            // xmlns attributes are namespace declarations and are always tolerated. Any other
            // attribute on the item element is an error only when exceptionOnUnreadXml is enabled.
            if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw IOException("Could not map the xml attribute with the name '"
                        + attributeName
                        + "' at path "
                        + reader.path
                        + " to java class. "
                        + "Have you annotated such a field in your java class to map this xml attribute? "
                        + "Otherwise you can turn this error message off with "
                        + "TikXml.Builder().exceptionOnUnreadXml(false).build().")
            } else {
                reader.skipAttributeValue()
            }
        }

        // Read over Elements
        while(true) {
            // Children are handled in document order until the reader reports neither another
            // child element nor text, which marks the end of this item. Opening and closing the
            // item element itself is left to the caller.
            if(reader.hasElement()) {
                reader.beginElement()
                val tagName: String = reader.nextElementName()
                val binder = childElementBinders[tagName]
                if (binder != null) {
                    // The binder consumes the child's attributes and content, then endElement
                    // closes that child, so the next pass of the loop starts at the following
                    // sibling.
                    binder.fromXml(reader, config, holder)
                    reader.endElement()
                } else {
                    // An unknown tag, for example <link>, fails only in strict mode; otherwise its
                    // whole subtree is skipped.
                    if (config.exceptionOnUnreadXml()) {
                        throw IOException("Could not map the xml element with the tag name <"
                                + tagName
                                + "> at path '"
                                + reader.path
                                + "' to java class. "
                                + "Have you annotated such a field in your java class to map this xml attribute? "
                                + "Otherwise you can turn this error message off with "
                                + "TikXml.Builder().exceptionOnUnreadXml(false).build().")
                    } else {
                        reader.skipRemainingElement()
                    }
                }
            } else if(reader.hasTextContent()) {
                // Loose text placed directly inside the item follows the same rule: it fails in
                // strict mode and is skipped otherwise.
                if(config.exceptionOnUnreadXml()) {
                    throw IOException("Could not map the xml element's text content at path '"
                            + reader.path
                            + " to java class. "
                            + "Have you annotated such a field in your java class to "
                            + "map the xml element's text content? "
                            + "Otherwise you can turn this error message off with "
                            + "TikXml.Builder().exceptionOnUnreadXml(false).build().")
                } else {
                    reader.skipTextContent()
                }
            } else {
                break
            }
        }

        // Arguments follow Item's constructor order. Building the Item here also runs its duration
        // formatting, so a duration text that Item cannot parse fails at this point rather than
        // inside a binder.
        return Item(holder.title,
            holder.subtitle,
            holder.audioUrl,
            holder.imageUrl,
            holder.description,
            holder.guid,
            holder.author,
            holder.duration,
            holder.pubDate)
    }

    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: Item?, elementName: String?) {
        // A null Item writes nothing at all, not even an empty element.
        if(
            value!= null
        ) {
            // The caller may choose the wrapper tag; without one, the tag is item.
            val tagName = elementName ?: "item"
            writer.beginElement(tagName)

            // enclosure and itunes:image are written even when their URL is null, which produces
            // an empty element with no attribute. Reading that element back leaves the URL null
            // again.
            writer.beginElement("enclosure")
            if(
                value.audioUrl != null
            ) {
                writer.attribute("url", value.audioUrl)

            }
            writer.endElement()

            writer.beginElement("itunes:image")
            if(
                value.imageUrl!= null
            ) {
                writer.attribute("href", value.imageUrl)
            }
            writer.endElement()

            // The remaining fields are written only when they are non-null. An Item with only a
            // title therefore produces the two empty attribute elements plus a title element.
            if(
                value.description != null
            ) {
                writer.beginElement("description")
                if(
                    value.description != null
                ) {
                    writer.textContent(value.description)
                }
                writer.endElement()
            }

            if(
                value.guid!= null
            ) {
                writer.beginElement("guid")
                if(
                    value.guid != null
                ) {
                    writer.textContent(value.guid)
                }
                writer.endElement()
            }


            if (
                value.title != null
            ) {

                writer.beginElement("title")
                if(
                    value.title != null
                ) {
                    writer.textContent(value.title)
                }
                writer.endElement()
            }

            if(
                value.subtitle!= null
            ) {
                writer.beginElement("itunes:subtitle")
                if(
                    value.subtitle != null
                ) {
                    writer.textContent(value.subtitle)
                }
                writer.endElement()
            }

            if(
                value.author!= null
            ) {
                writer.beginElement("itunes:author")
                if(
                    value.author != null
                ) {
                    writer.textContent(value.author)
                }
                writer.endElement()
            }

            if(
                value.pubDate != null
            ) {
                writer.beginElement("pubDate")
                if(
                    value.pubDate != null
                ) {
                    // Writing uses the same configured Date converter as reading, so pubDate text
                    // goes out and comes back in one format. Converter failures other than a
                    // missing converter surface as IOException.
                    var converter = config.getTypeConverter<Date>(Date::class.java)
                    try{
                        writer.textContent(converter.write(value.pubDate))
                    } catch (e: TypeConverterNotFoundException) {
                        throw e
                    } catch (e: Exception) {
                        throw IOException(e)
                    }
                }
                writer.endElement()
            }

            // duration is written as its original text; durationText is derived and is never
            // serialized.
            if(
                value.duration!= null
            ) {
                writer.beginElement("itunes:duration")
                if(
                    value.duration != null
                ) {
                    writer.textContent(value.duration)
                }
                writer.endElement()
            }


            // Closes the wrapper element opened with tagName.
            writer.endElement()
        }
    }

}
