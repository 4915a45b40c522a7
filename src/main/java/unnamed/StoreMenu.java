/*
 * Sets up and runs a store screen from application properties. readConfig picks a mode from
 * MG_Impl and a product list from MG_PRODUCTS, then fills per-product buy and catalog addresses,
 * images and text ids. Each frame, update reads keys and paint draws the selected product, its buy
 * and catalog rows, and any open message. Confirm and info messages are shown with the shared
 * panel GameState.text, and a confirmed choice is passed to the platform with platformRequest.
 * update returns true when the player leaves with the right soft key, and reset clears the screen
 * state before it is shown again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class StoreMenu {
    public static boolean unavailable = false;
    public Image[] images = null;
    public String[] productIds = null;
    public String[] buyUris = null;
    public String[] catUris = null;
    public int[] buyIconIds = null;
    public int[] labelIds = null;
    public int[] headerIds = null;
    public int[] footerIds = null;
    public static boolean[] hasCatalog = null;
    public static boolean[] hasBuy = null;
    public byte mode = 0;
    /**
     * 0 for a MIDP-1.0 profile, 2 when that profile can also load the class probed by name in the
     * constructor, and 1 otherwise.
     */
    private static byte midpVersion = 1;
    private static MIDlet midlet;
    private boolean showingInfo = false;
    private boolean showingMessage = false;
    private int selected;
    private int buyChoice = 1;
    private String pendingUrl = null;
    public boolean buyAvailable;
    public boolean catAvailable;

    public StoreMenu(MIDlet midlet) {
        StoreMenu.midlet = midlet;
        String profile = midlet.getAppProperty("MicroEdition-Profile");
        if ((profile != null) && (profile.equals("MIDP-1.0"))) {
            midpVersion = 0;
        }
        // The class lookup runs only on MIDP-1.0; success moves the version to 2, and failure
        // leaves it at 0.
        if (midpVersion == 0) {
            try {
                Class.forName("com.sprintpcs.util.System");
                midpVersion = 2;
            } catch (Exception e) {
            }
        }
        readConfig();
    }

    /**
     * Any missing or unknown setting sets unavailable and returns early, leaving the product
     * arrays null.
     */
    private void readConfig() {
        String impl = midlet.getAppProperty("MG_Impl");
        // "off" is matched exactly, while the other values are compared in lower case.
        if ((impl == null) || (impl.equals("off"))) {
            unavailable = true;
            return;
        }
        // Mode 1 is for "static", or for "wapstatic" on MIDP-1.0. Mode 2 is for "wap" and mode 3
        // for "wapstatic", both on other profiles. "wap" on MIDP-1.0 makes the store unavailable.
        if ((impl.toLowerCase().equals("static"))
                || ((impl.toLowerCase().equals("wapstatic")) && (midpVersion == 0))) {
            mode = 1;
        } else if ((impl.toLowerCase().equals("wap")) && (midpVersion != 0)) {
            mode = 2;
        } else if (impl.toLowerCase().equals("wapstatic")) {
            mode = 3;
        } else {
            unavailable = true;
            return;
        }
        productIds = parseProducts(midlet.getAppProperty("MG_PRODUCTS"));
        if ((productIds == null) || (productIds.length <= 0)) {
            unavailable = true;
            return;
        }
        images = new Image[productIds.length];
        buyUris = new String[productIds.length];
        catUris = new String[productIds.length];
        hasCatalog = new boolean[productIds.length];
        hasBuy = new boolean[productIds.length];
        // Each product reads MG_BUYURI_ and MG_CATURI_ with its id appended, and a missing one
        // clears the matching flag. A failed image load is swallowed and leaves null, so paint
        // shows text instead.
        for (int i = 0; i < productIds.length; i++) {
            buyUris[i] = midlet.getAppProperty(new StringBuffer().append("MG_BUYURI_").append(productIds[i]).toString());
            catUris[i] = midlet.getAppProperty(new StringBuffer().append("MG_CATURI_").append(productIds[i]).toString());
            if (buyUris[i] == null) {
                hasBuy[i] = false;
            } else {
                hasBuy[i] = true;
            }
            if (catUris[i] == null) {
                hasCatalog[i] = false;
            } else {
                hasCatalog[i] = true;
            }
            try {
                images[i] = Image.createImage(new StringBuffer().append("/").append(productIds[i].toLowerCase()).append(".png").toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Splits on commas and keeps each item found inside the allowed id list, in order and with
     * duplicates: "PRO,XYZ,TET" gives PRO and TET. It also sizes and fills the four text-id arrays
     * to match; an id other than F08, PRO or TET keeps 0 in all four.
     */
    private String[] parseProducts(String products) {
        if ((products == null) || (products.equals(""))) {
            return null;
        }
        Vector productList = null;
        productList = new Vector();

        int commaAt = -1;
        String item = null;
        do {
            if (products.indexOf(',') != -1) {
                commaAt = products.indexOf(',');
                item = products.substring(0, commaAt);
                if ("F08,PRO,TET,LOG".indexOf(item) != -1) {
                    productList.addElement(item);
                }
                products = products.substring(products.indexOf(',') + 1);
            } else {
                if ("F08,PRO,TET,LOG".indexOf(products) != -1) {
                    productList.addElement(products);
                }
                products = null;
            }
        } while (products != null);

        String[] productIds = null;
        productIds = new String[productList.size()];

        buyIconIds = new int[productList.size()];
        labelIds = new int[productList.size()];
        headerIds = new int[productList.size()];
        footerIds = new int[productList.size()];
        for (int i = 0; i < productIds.length; i++) {
            productIds[i] = ((String) productList.elementAt(i));
            if (productIds[i].equals("F08")) {
                buyIconIds[i] = 103;
                labelIds[i] = 104;
                headerIds[i] = 102;
                footerIds[i] = 105;
            } else if (productIds[i].equals("PRO")) {
                buyIconIds[i] = 106;
                labelIds[i] = 107;
                headerIds[i] = 102;
                footerIds[i] = 108;
            } else if (productIds[i].equals("TET")) {
                buyIconIds[i] = 109;
                labelIds[i] = 110;
                headerIds[i] = 102;
                footerIds[i] = 111;
            }
        }
        return productIds;
    }

    /**
     * buyChoice 0 selects the buy row and 1 the catalog row; modes 2 and 3 start on buy.
     */
    public final void reset() {
        showingInfo = false;
        showingMessage = false;
        selected = 0;
        if ((mode == 2) || (mode == 3)) {
            buyChoice = 0;
        } else {
            buyChoice = 1;
        }
    }

    /**
     * Only records the URL and shows text 112; update makes the request after the player confirms.
     */
    private void openUrl(String url) {
        showingMessage = true;
        pendingUrl = url;
        GameState.text.openTextBox(-1, 112, 0, 0, 236, 262, 120, 164);
    }

    /**
     * Handles one frame of input. The confirm message takes precedence, then the info message,
     * then product browsing. Returns true only when the right soft key is pressed while browsing.
     */
    public final boolean update() {
        if (showingMessage) {
            if ((GameState.leftSoftKeyPressed()) || (GameState.keyFire)) {
                GameState.keyFire = false;
                try {
                    // If platformRequest throws, the message closes and update returns false at
                    // once.
                    midlet.platformRequest(pendingUrl);
                } catch (Exception ex) {
                    showingMessage = false;
                    GameState.requestPending = false;
                    return false;
                }
                GameState.requestPending = false;
            } else if (GameState.rightSoftKeyPressed()) {
                showingMessage = false;
            }
        } else if (showingInfo) {
            if (GameState.rightSoftKeyPressed()) {
                showingInfo = false;
            }
        } else {
            if (GameState.rightSoftKeyPressed()) {
                return true;
            }
            if (GameState.keyLeft) {
                GameState.keyLeft = false;
                // Left and right wrap around: with 3 products, left from 0 goes to 2.
                selected -= 1;
                if (selected < 0) {
                    selected = (productIds.length - 1);
                }
            } else if (GameState.keyRight) {
                GameState.keyRight = false;
                selected += 1;
                if (selected >= productIds.length) {
                    selected = 0;
                }
            }
            if ((mode == 2) || (mode == 3)) {
                // Without a buy address, the catalog row is forced. In mode 2, a product without a
                // catalog forces the buy row, even over a down press.
                if (hasBuy[selected]) {
                    if (GameState.keyDown) {
                        buyChoice = 1;
                    } else if (GameState.keyUp) {
                        buyChoice = 0;
                    }
                } else {
                    buyChoice = 1;
                }
                if ((mode == 2) && (!hasCatalog[selected])) {
                    buyChoice = 0;
                }
                if ((GameState.leftSoftKeyPressed()) || (GameState.keyFire)) {
                    GameState.keyFire = false;
                    try {
                        // With buyChoice 0, the buy address opens if there is one. Otherwise the
                        // catalog address opens if there is one; failing that, mode 3 shows info
                        // text 113 and mode 2 does nothing.
                        if (buyChoice == 0) {
                            if (hasBuy[selected]) {
                                openUrl(buyUris[selected]);
                            }
                        } else if (hasCatalog[selected]) {
                            openUrl(catUris[selected]);
                        } else if (mode != 2) {
                            showingInfo = true;
                            GameState.text.openTextBox(-1, 113, 0, 0, 236, 262, 120, 164);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else if ((mode == 1)
                    && ((GameState.leftSoftKeyPressed()) || (GameState.keyFire))) {
                // In static mode, fire or the left soft key shows info text 113.
                GameState.keyFire = false;
                showingInfo = true;
                GameState.text.openTextBox(-1, 113, 0, 0, 236, 262, 120, 164);
            }

        }
        return false;
    }

    public final void paint(Graphics gfx) {
        // buyAvailable and catAvailable are recomputed on every paint from the selected product
        // and the mode.
        buyAvailable = false;
        catAvailable = false;
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, 240, 320);
        gfx.setColor(0);
        gfx.drawRect(0, 0, 240, 15);
        gfx.setColor(21896);
        gfx.fillRect(0, 0, 240, 15);
        GameState.drawText(gfx, 101, 120, -2, 17, 0);
        if (showingMessage) {
            GameState.text.paint(gfx);
            GameState.drawSoftKeys(gfx, 5, 4);
        } else if (showingInfo) {
            GameState.text.paint(gfx);
            GameState.drawSoftKeys(gfx, 7, -1);
        } else {
            // A product without an image shows its buy icon text id instead.
            if (images[selected] != null) {
                gfx.drawImage(images[selected], 120, 70, 3);
            } else {
                GameState.drawText(gfx, buyIconIds[selected], 120, 70, 17, 0);
            }
            GameState.drawText(gfx, labelIds[selected], 120, 120, 17, 0);
            if ((mode == 2) || (mode == 3)) {
                if (hasBuy[selected]) {
                    buyAvailable = true;
                    if (buyChoice == 0) {
                        gfx.setColor(21896);
                        gfx.fillRect(16, 150, 208, 15);
                    }
                    gfx.setColor(0);
                    gfx.drawRect(16, 150, 208, 15);
                    GameState.drawText(gfx, headerIds[selected], 120, 149, 17, 0);
                } else {
                    // Like update, paint forces the catalog row when the product has no buy
                    // address.
                    buyChoice = 1;
                }
            }
            // The catalog row is always shown in modes 1 and 3, and in mode 2 only when there is a
            // catalog address.
            if (((mode == 2) && (hasCatalog[selected])) || (mode == 3) || (mode == 1)) {
                catAvailable = true;
                if (buyChoice == 1) {
                    gfx.setColor(21896);
                    gfx.fillRect(16, 170, 208, 15);
                }
                gfx.setColor(0);
                gfx.drawRect(16, 170, 208, 15);
                GameState.drawText(gfx, footerIds[selected], 120, 169, 17, 0);
            }
            // Side arrows are drawn only when there is more than one product to switch between.
            if (productIds.length > 1) {
                GameState.arrowSprite.setTransform(6);
                GameState.arrowSprite.setRefPixelPosition(8, 70);
                GameState.arrowSprite.paint(gfx);
                GameState.arrowSprite.setTransform(5);
                GameState.arrowSprite.setRefPixelPosition(232, 70);
                GameState.arrowSprite.paint(gfx);
            }
            // The second soft-key argument is 226 when a row is available, and -1 otherwise.
            if (buyAvailable || catAvailable) {
                GameState.drawSoftKeys(gfx, 7, 226);
            } else {
                GameState.drawSoftKeys(gfx, 7, -1);
            }
        }
    }
}
