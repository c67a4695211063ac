// Plain stand-in for the maker's media grid (jp.ac.tokushima_u.db.media): remote machines that parse
// big records. It reads the grid's server list; the machines themselves are not rebuilt here.
package jp.ac.tokushima_u.db.media;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.media.grid.MediaMachine;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class Media {
  private static MediaGrid<MediaMachine> mediaGrid = null;

  private Media() {}

  /** The host names of group in the server list (a UTLF record: group → array of strings) at url. */
  public static List<String> getRemoteMachineGrid(URL url, String group) throws IOException, NotBoundException, UTLFException {
    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
      List<String> hosts = new ArrayList<>();
      for (UString host : new UTLF(reader).getNodeObjectList(UString.class, new UPath(group))) hosts.add(host.getText());
      if (hosts.isEmpty()) throw new NotBoundException(group + " in " + url);
      return hosts;
    }
  }

  public static MediaGrid<MediaMachine> createMediaGrid(List<String> hosts) {
    MediaGrid<MediaMachine> grid = new MediaGrid<>();
    for (String host : hosts) grid.add(new MediaMachine(host));
    return grid;
  }

  /** The grid that big records are handed to. */
  public static void setMediaGrid(MediaGrid<MediaMachine> grid) {
    mediaGrid = grid;
  }
}
