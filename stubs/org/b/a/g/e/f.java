// Stand-in for the UPnP library's DIDL-Lite object (no registry here serves that library).
package org.b.a.g.e;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A DIDL object: id, parent id, title, creator, resources and the request headers its media needs. */
public abstract class f {
  private final String id;
  private final String parentID;
  private final String title;
  private final String creator;
  private final List<s> resources;
  private Map<String, String> headers;

  protected f(String id, String parentID, String title, String creator, s... resources) {
    this.id = id;
    this.parentID = parentID;
    this.title = title;
    this.creator = creator;
    this.resources = Arrays.asList(resources);
  }

  public String getId() {
    return id;
  }

  public String getParentID() {
    return parentID;
  }

  public String getTitle() {
    return title;
  }

  public s getFirstResource() {
    return resources.isEmpty() ? null : resources.get(0);
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }
}
