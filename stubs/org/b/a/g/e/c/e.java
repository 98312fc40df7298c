// Stand-in for the UPnP library's DIDL-Lite item (no registry here serves that library).
package org.b.a.g.e.c;

import org.b.a.g.e.f;
import org.b.a.g.e.s;

/** A DIDL item: a playable object. */
public class e extends f {
  public e(String id, String parentID, String title, String creator, s... resources) {
    super(id, parentID, title, creator, resources);
  }
}
