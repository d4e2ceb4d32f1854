package com.syrorio.sdesktop.util;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

public class ClipboardUtil {

  /**
   * The files copied to the system clipboard, or an empty list when it holds no files.
   */
  public static List getClipboardAsFiles() throws Exception {
    Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
    if (t == null || !t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return new ArrayList();
    return (List)t.getTransferData(DataFlavor.javaFileListFlavor);
  }

}
