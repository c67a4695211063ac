/*
 * Activatable repository server object that sets parser thresholds when it is constructed. It also
 * tries once per process to install a remote media grid, then serves requests through the
 * inherited implementation. Grid lookup failures are ignored and the flag is still set, so a
 * failed attempt is not retried.
 */
import java.io.IOException;
import java.net.URL;
import java.rmi.MarshalledObject;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

import jp.ac.tokushima_u.db.media.Media;
import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.media.grid.MediaMachine;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepository;

public class     UTLFDBRepImpl extends UTLFRepositoryImpl implements UTLFRepository {
  /**
   * Static, so later instances skip the setup.
   */
  private static boolean                            gridInitialized = false;
  private void                                     initializeGrid() {
    if (gridInitialized) return;
    // These thresholds are set even when the grid lookup below fails.
    UTLFFactory.RDFParseByMyself_Elements = 20;
    UTLFFactory.RDFCreateByMyself_Elements = 8;
    try {
      MediaGrid<MediaMachine>   mediaGrid =
        Media.createMediaGrid(Media.getRemoteMachineGrid(
                                                                    new URL("http://dist.example/dist/EDB/Java/lib/rmi/config/servers.utlf"), "Private"));
      // An empty grid is treated as none and is not installed.
      if (mediaGrid == null || mediaGrid.size()==0) mediaGrid = null;
      if (mediaGrid != null) Media.setMediaGrid(mediaGrid);
    } catch (IOException | NotBoundException | UTLFException e) {}
    gridInitialized = true;
  }
  public UTLFDBRepImpl(ActivationID id, MarshalledObject data, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException, IOException, ClassNotFoundException {
    super(id, data, csf, ssf);
    initializeGrid();
  }
  public UTLFDBRepImpl(ActivationID id, MarshalledObject data) throws RemoteException, IOException, ClassNotFoundException {
    // Delegates to the full constructor with null socket factories.
    this(id, data, null, null);
  }
}
