/*
 * Holds one publication's data: id, version and order numbers, title texts, file location and
 * URLs, plus lists of Section and Item entries. Setters store values as given without checks, and
 * getters return them unchanged.
 */
package app.data;

import java.util.ArrayList;

public class Publication
{
  /**
   * Default to 0 until set.
   */
  private int id, version, order;
  private String localPath, fileName;
  private String title, subtitle, thumbnailUrl, url, documentUrl;

  public String getThumbnailUrl() {
    return this.thumbnailUrl;
  }

  public String getSubtitle() {
    return this.subtitle;
  }

  public int getOrder()
  {
    return this.order;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public String getDocumentUrl()
  {
    return this.documentUrl;
  }

  public int getId()
  {
    return this.id;
  }

  public int getVersion()
  {
    return this.version;
  }

  public String getLocalPath()
  {
    return this.localPath;
  }

  public String getUrl()
  {
    return this.url;
  }

  /**
   * Returns the stored list itself, so changes made through it alter this publication.
   */
  public ArrayList<Section> getSections() {
    return this.sections;
  }

  public ArrayList<Item> getItems() {
    return this.items;
  }

  /**
   * Start as empty lists, so getSections and getItems return non-null until a setter stores null.
   */
  private ArrayList<Section> sections = new ArrayList();
  private ArrayList<Item> items = new ArrayList();

  public String getTitle()
  {
    return this.title;
  }

  public void setThumbnailUrl(String url) {
    this.thumbnailUrl = url;
  }

  public void setSubtitle(String url) {
    this.subtitle = url;
  }

  public void setOrder(int order)
  {
    this.order = order;
  }

  public void setFileName(String url)
  {
    this.fileName = url;
  }

  public void setDocumentUrl(String url)
  {
    this.documentUrl = url;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  /**
   * Stores its argument as the version despite the parameter name.
   */
  public void setVersion(int id)
  {
    this.version = id;
  }

  public void setLocalPath(String url)
  {
    this.localPath = url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  /**
   * Keeps the caller's list rather than copying it; later changes by the caller show through
   * getSections.
   */
  public void setSections(ArrayList<Section> sections) {
    this.sections = sections;
  }

  public void setItems(ArrayList<Item> items) {
    this.items = items;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  /**
   * Entry with a title, URL and description; the description can be set but has no getter here.
   */
  public static class Item
  {
    private String title, url;
    private String description;

    public String getTitle() {
      return this.title;
    }

    public String getUrl() {
      return this.url;
    }

    public void setTitle(String title)
    {
      this.title = title;
    }

    public void setUrl(String url)
    {
      this.url = url;
    }

    public void setDescription(String description) {
      this.description = description;
    }
  }

  /**
   * Named entry with an index, title, name and description; index and description can only be set.
   */
  public static class Section
  {
    private int index;
    private String title, name, description;

    public String getTitle()
    {
      return this.title;
    }

    public String getName() {
      return this.name;
    }

    public void setTitle(String title)
    {
      this.title = title;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public void setIndex(int index)
    {
      this.index = index;
    }

    public void setName(String name) {
      this.name = name;
    }
  }
}
