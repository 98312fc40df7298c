// Stand-in for the UPnP library's DIDL-Lite video item (no registry here serves that library).
package org.b.a.g.e.c;

import org.b.a.g.e.s;

/** A DIDL video item. */
public class m extends e {
  public m(String id, String parentID, String title, String creator, s... resources) {
    super(id, parentID, title, creator, resources);
  }
}
