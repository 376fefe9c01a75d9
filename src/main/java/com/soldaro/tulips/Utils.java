package com.soldaro.tulips;

import java.util.List;

public class Utils {

    // Indirizzo del sito del negozio (con la barra finale)
    public static String TULIPS_URL = "https://api-server.example/";

    public static String NOTIFICATION_LINK = null;
    public static String NOTIFICATION_URL = "";
    public static boolean NOTIFICATION_LINK_OPENED = false;

    public static List<String> storesList;
    public static List<String> idStoresList;
}
