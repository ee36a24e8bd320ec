/**
 * Multi-language string table.
 * <p>
 * Strings are looked up by the {@code short} index constants below. Every
 * language has its own table, built in the constructor; {@link #getString(int)}
 * picks the table from {@code GameScreen.language}.
 */


public final class LocaleStrings {
    /**
     * Shared counter that hands out the index constants below in declaration order. Java runs
     * static field initializers from top to bottom, so this field must stay declared first.
     * Inserting, removing or moving a constant renumbers every constant after it, and every build
     * method has to be kept in step.
     */
    private static short nextIndex = 0;
    /**
     * The five language-name entries take indices 0 to 4: LANG_NAME 0, LANG_FRENCH 1, LANG_GERMAN
     * 2, LANG_SPANISH 3 and LANG_ITALIAN 4. Every build method fills all five in its table.
     */
    public static final short LANG_NAME    = nextIndex++;
    public static final short LANG_FRENCH  = nextIndex++;
    public static final short LANG_GERMAN  = nextIndex++;
    public static final short LANG_SPANISH = nextIndex++;
    public static final short LANG_ITALIAN = nextIndex++;
    
    /**
     * The UI entries run from SPACE at 5 through ON at 30, one index each, in the order declared.
     * Inside the build methods the order of assignments does not matter, because each entry is
     * written by its index.
     */
    public static final short SPACE = nextIndex++;
    public static final short OK = nextIndex++;
    public static final short PAUSE = nextIndex++;
    public static final short BACK = nextIndex++;
    public static final short QUIT = nextIndex++;
    public static final short SKIP = nextIndex++;
    public static final short ABANDON = nextIndex++;
    public static final short PLAY = nextIndex++;
    public static final short RETRY = nextIndex++;
    public static final short CONTINUE = nextIndex++;
    public static final short RESUME = nextIndex++;
    public static final short INSTRUCTIONS = nextIndex++;
    public static final short SETTINGS = nextIndex++;
    public static final short CREDITS = nextIndex++;
    public static final short LEVEL_PREFIX = nextIndex++;
    public static final short BEST_TIME = nextIndex++;
    public static final short PAUSED = nextIndex++;
    public static final short TIME = nextIndex++;
    public static final short GAME_COMPLETE = nextIndex++;
    public static final short LEVEL_COMPLETE = nextIndex++;
    public static final short GAME_OVER = nextIndex++;
    public static final short SFX_OFF = nextIndex++;
    public static final short SFX_ON = nextIndex++;
    public static final short SOUND = nextIndex++;
    public static final short OFF = nextIndex++;
    /**
     * ON takes 30 and leaves nextIndex at 31. The next declaration gives INSTRUCTION_START 31 and
     * moves nextIndex to 32. The builders write the six instruction lines to INSTRUCTION_START+0
     * through +5, which are indices 31 to 36.
     */
    public static final short ON = nextIndex++;
    // Six instruction lines follow this index.
    public static final short INSTRUCTION_START = nextIndex++;
    // Four credit lines follow this index.
    public static final short CREDITS_TEXT = nextIndex += 6;
    /**
     * Traced through: CREDITS_TEXT is nextIndex += 6, so nextIndex goes from 32 to 38 and
     * CREDITS_TEXT is 38, with the four credit lines at 38 to 41. Here nextIndex += 4 makes 42, so
     * CONFIRM_QUIT_PROMPT is 42. Index 37 lies between the two blocks and no builder assigns it,
     * so it stays null in every table. The compound assignment narrows back to short without a
     * cast.
     */
    public static final short CONFIRM_QUIT_PROMPT = nextIndex += 4;
    /**
     * Pre-increment gives 43, one past the last used index 42. That makes it the length each
     * builder allocates and the bound that getString checks against through table.length.
     */
    private static final short stringCount = ++nextIndex;
    
    /**
     * The tables are static, so all instances share them and getString reads them without needing
     * an instance. They stay null until a LocaleStrings is constructed, and calling getString
     * before that makes table.length throw a NullPointerException.
     */
    private static String[] chineseStrings;
    private static String[] englishStrings;
    private static String[] germanStrings;
    private static String[] spanishStrings;
    private static String[] italianStrings;


    /**
     * Builds all five tables in one go and stores them in the static fields, replacing any tables
     * left by an earlier construction. The table used for a lookup is chosen later from
     * GameScreen.language, not here.
     */
    public LocaleStrings(String localeName) {
        chineseStrings = buildChineseStrings();
        englishStrings = buildEnglishStrings();
        germanStrings = buildGermanStrings();
        spanishStrings = buildSpanishStrings();
        italianStrings = buildItalianStrings();
    }


    /**
     * Each builder allocates a fresh array of stringCount (43) slots, fills it by constant index
     * and returns it to the constructor. Any slot it does not assign stays null, and getString
     * hands that null back to the caller.
     */
    private static String[] buildChineseStrings() {
        String[] res = new String[stringCount];
        res[LANG_NAME] = "关于";
        res[LANG_GERMAN] = "Deutsch";
        res[LANG_ITALIAN] = "Italiano";
        res[LANG_SPANISH] = "Espa\u99c9l";
        res[LANG_FRENCH] = "Fran\u93f0is";
        
        res[SPACE] = " ";
        res[OK] = "确定";
        res[PAUSE] = "暂停";
        res[BACK] = "返回";
        res[QUIT] = "退出";
        res[SKIP] = "跳过";
        res[ABANDON] = "放弃";
        res[PLAY] = "开始";
        res[RETRY] = "重玩";
        res[CONTINUE] = "继续";
        res[RESUME] = "继续";
        res[INSTRUCTIONS] = "说明";
        res[SETTINGS] = "设置";
        res[CREDITS] = "帮助";
        res[LEVEL_PREFIX] = "关卡 ";
        res[BEST_TIME] = "时间记录";
        res[PAUSED] = "暂停";
        res[TIME] = "时间";
        res[GAME_COMPLETE] = "游戏完成";
        res[LEVEL_COMPLETE] = "闯关成功";
        res[GAME_OVER] = "游戏结束";
        res[SFX_OFF] = "声效关";
        res[SFX_ON] = "声效开";
        res[SOUND] = "声音";
        res[OFF] = "关";
        res[ON] = "开";
        
        // Offsets +0 to +5 map to indices 31 to 36. A seventh line at +6 would land on 37, which
        // is still free, but an eighth at +7 would overwrite the first credit entry at 38 unless
        // the += 6 in CREDITS_TEXT grew as well.
        res[INSTRUCTION_START+0] = "野兔们正在花园里乱跑，请帮助安迪-佩斯特把它们抓起来.";
        res[INSTRUCTION_START+1] = "使用方向键移动格勒米特，把身边的东西赶走.";
        res[INSTRUCTION_START+2] = "必须把所有的兔子集中起来，然后带到笼子里.";
        res[INSTRUCTION_START+3] = "炸药被箱子碰到会爆炸，可炸毁灌木丛，小心别炸伤自己.";
        res[INSTRUCTION_START+4] = "可以用箱子来攻击敌人，避免受到伤害.";
        res[INSTRUCTION_START+5] = "聚集硬币可以得到奖励的时间.";
        
        // Credit entries sit at CREDITS_TEXT+0 to +3, which are indices 38 to 41. A fifth entry at
        // +4 would collide with CONFIRM_QUIT_PROMPT at 42 unless the += 4 grew. The \n characters
        // put several lines inside one entry, and the same four entries are repeated in every
        // builder.
        res[CREDITS_TEXT+0] = "Wallace & Gromit: the Curse of the Wererabbit " +
                "characters \uFFFD and \uFFFD Sample Pictures Inc 2005; " +
                "Game \uFFFD 2005 Examplesoft Games Inc. All Rights Reserved.";
        res[CREDITS_TEXT+1] = "Published by Examplesoft Games " +
                "Inc.  All trademarks are the property of their respective owners.";
        res[CREDITS_TEXT+2] = "Thanks to:\nAlan Porter,\nBrian Cole,\nCarl " +
                "Hunt,\nDean Marsh,\nEric Lowe,\nFrank and Gary at Placeholder Labs\n";
        res[CREDITS_TEXT+3] = "Produced by:\nHenry Wood\nGame design:\nIan " +
                "Shaw,\nJack Reed\nProgramming:\nKeith Barton,\nLiam " +
                "Foster\nArtwork:\nMark Ellis,\nNigel Fox-Hale,\nOwen Price";
        
        // Index 42 is the last slot of the 43-element array. A constant declared after it would
        // still fit, because stringCount is derived from nextIndex rather than written as a
        // literal.
        res[CONFIRM_QUIT_PROMPT] = "确定退出?";
        
        return res;
    }
    
    /**
     * Fills the table that getString falls back to for any language other than 0, 2, 3 or 4,
     * including 1 and negative values. It uses the same layout as the other builders, so switching
     * language never changes which indices are filled.
     */
    private static String[] buildEnglishStrings() {
        String[] res = new String[stringCount];
        res[LANG_NAME] = "English";
        res[LANG_GERMAN] = "Deutsch";
        res[LANG_ITALIAN] = "Italiano";
        res[LANG_SPANISH] = "Espa\u99c9l";
        res[LANG_FRENCH] = "Fran\u93f0is";
        
        res[SPACE] = " ";
        res[OK] = "Ok";
        res[PAUSE] = "Pause";
        res[BACK] = "Retour";
        res[QUIT] = "Quitter";
        res[SKIP] = "Passer";
        res[ABANDON] = "Abandonner";
        res[PLAY] = "Jouer";
        res[RETRY] = "R\u9591ssayer";
        res[CONTINUE] = "Continuer";
        res[RESUME] = "Reprendre";
        res[INSTRUCTIONS] = "Instructions";
        res[SETTINGS] = "Settings";
        res[CREDITS] = "Cr\u9590its";
        res[LEVEL_PREFIX] = "Niveau ";
        res[BEST_TIME] = "Temps record";
        res[PAUSED] = "En pause";
        res[TIME] = "Temps";
        res[GAME_COMPLETE] = "Partie termin\u9591";
        res[LEVEL_COMPLETE] = "Niveau termin\uFFFD";
        res[GAME_OVER] = "Fin de partie";
        res[SFX_OFF] = "Effets sonores d\u959factiv\u959f";
        res[SFX_ON] = "Effets sonores activ\u959f";
        res[SOUND] = "Son";
        res[OFF] = "Non";
        res[ON] = "Oui";
        
        res[INSTRUCTION_START+0] = "Les lapins ont envahi les jardins ! " +
                "Aide Anti-pesto \uFFFD les capturer.";
        res[INSTRUCTION_START+1] = "Aide Gromit \uFFFD attraper les lapins ou " +
                "\uFFFD pousser les objets avec les touches directionnelles.";
        res[INSTRUCTION_START+2] = "Pour gagner, il faut capturer tous les " +
                "lapins et les placer dans le Vac-drain.";
        res[INSTRUCTION_START+3] = "Fais exploser la dynamite en la frappant " +
                "avec un objet. La dynamite permet de casser les murs ou tout " +
                "autre obstacle.";
        res[INSTRUCTION_START+4] = "Elimine les ennemis de Gromit en les " +
                "frappant avec un objet ou en les explosant.";
        res[INSTRUCTION_START+5] = "Ramasse les pi\u9453es pour obtenir un " +
                "bonus de temps.";
        
        res[CREDITS_TEXT+0] = "Wallace & Gromit: the Curse of the Wererabbit " +
                "characters \uFFFD and \uFFFD Sample Pictures Inc 2005; " +
                "Game \uFFFD 2005 Examplesoft Games Inc. All Rights Reserved.";
        res[CREDITS_TEXT+1] = "Published by Examplesoft Games " +
                "Inc.  All trademarks are the property of their respective owners.";
        res[CREDITS_TEXT+2] = "Thanks to:\nAlan Porter,\nBrian Cole,\nCarl " +
                "Hunt,\nDean Marsh,\nEric Lowe,\nFrank and Gary at Placeholder Labs\n";
        res[CREDITS_TEXT+3] = "Produced by:\nHenry Wood\nGame design:\nIan " +
                "Shaw,\nJack Reed\nProgramming:\nKeith Barton,\nLiam " +
                "Foster\nArtwork:\nMark Ellis,\nNigel Fox-Hale,\nOwen Price";
        
        res[CONFIRM_QUIT_PROMPT] = "Quitter la partie\uFFFD?";
        
        return res;
    }


    /**
     * Fills the table that getString returns when GameScreen.language is 2. Its assignments cover
     * the same constants as the other builders, entry by entry.
     */
    private static String[] buildGermanStrings() {
        String[] res = new String[stringCount];
        res[LANG_NAME] = "English";
        res[LANG_GERMAN] = "Deutsch";
        res[LANG_ITALIAN] = "Italiano";
        res[LANG_SPANISH] = "Espa\u99c9l";
        res[LANG_FRENCH] = "Fran\u93f0is";
        
        res[SPACE] = " ";
        res[OK] = "Ok";
        res[PAUSE] = "Pause";
        res[BACK] = "Zur\u9edek";
        res[QUIT] = "Beenden";
        res[SKIP] = "\u8ea1erspringen";
        res[ABANDON] = "Abbrechen";
        res[PLAY] = "Spielen";
        res[RETRY] = "Erneut versuchen";
        res[CONTINUE] = "Weiter";
        res[RESUME] = "Fortsetzen";
        res[INSTRUCTIONS] = "Anweisungen";
        res[SETTINGS] = "Settings";
        res[CREDITS] = "Credits";
        res[LEVEL_PREFIX] = "Level ";
        res[BEST_TIME] = "Rekordzeit";
        res[PAUSED] = "Pause";
        res[TIME] = "Zeit";
        res[GAME_COMPLETE] = "Spiel geschafft";
        res[LEVEL_COMPLETE] = "Level geschafft";
        res[GAME_OVER] = "Game Over";
        res[SFX_OFF] = "Soundeffekte aus";
        res[SFX_ON] = "Soundeffekte ein";
        res[SOUND] = "Musik";
        res[OFF] = "Aus";
        res[ON] = "Ein";
        
        res[INSTRUCTION_START+0] = "Es wimmelt nur so vor Kaninchen im " +
                "Garten. Hilf Anti-pesto, die Kaninchen einzufangen!";
        res[INSTRUCTION_START+1] = "Steuere Gromit mit den Richtungstasten, " +
                "um Gegenst\u92d8de aus dem Weg zu r\u92dfmen.";
        res[INSTRUCTION_START+2] = "Sammle alle Kaninchen und bring sie zum " +
                "Vac-drain, um zu gewinnen.";
        res[INSTRUCTION_START+3] = "Dynamit explodiert, wenn es von einer Kiste " +
                "getroffen wird. Verwende es, um W\u92d8de und Str\u92dfcher " +
                "zu sprengen, die im Weg sind.";
        res[INSTRUCTION_START+4] = "Gib auf die Feinde von Gromit Acht - " +
                "schlag sie mit einem Gegenstand oder jag sie in die Luft.";
        res[INSTRUCTION_START+5] = "Sammle M\u9ef1zen, um zus\u92dezliche " +
                "Zeit zu bekommen.";
        
        res[CREDITS_TEXT+0] = "Wallace & Gromit: the Curse of the Wererabbit " +
                "characters \uFFFD and \uFFFD Sample Pictures Inc 2005; " +
                "Game \uFFFD 2005 Examplesoft Games Inc. All Rights Reserved.";
        res[CREDITS_TEXT+1] = "Published by Examplesoft Games " +
                "Inc.  All trademarks are the property of their respective owners.";
        res[CREDITS_TEXT+2] = "Thanks to:\nAlan Porter,\nBrian Cole,\nCarl " +
                "Hunt,\nDean Marsh,\nEric Lowe,\nFrank and Gary at Placeholder Labs\n";
        res[CREDITS_TEXT+3] = "Produced by:\nHenry Wood\nGame design:\nIan " +
                "Shaw,\nJack Reed\nProgramming:\nKeith Barton,\nLiam " +
                "Foster\nArtwork:\nMark Ellis,\nNigel Fox-Hale,\nOwen Price";
        
        res[CONFIRM_QUIT_PROMPT] = "Spiel beenden?";
        
        return res;
    }


    /**
     * Fills the table that getString returns when GameScreen.language is 3. Any constant added to
     * the class needs an entry here too, or lookups for it return null only in this language.
     */
    private static String[] buildSpanishStrings() {
        String[] res = new String[stringCount];
        res[LANG_NAME] = "English";
        res[LANG_GERMAN] = "Deutsch";
        res[LANG_ITALIAN] = "Italiano";
        res[LANG_SPANISH] = "Espa\u99c9l";
        res[LANG_FRENCH] = "Fran\u93f0is";
        
        res[SPACE] = " ";
        res[OK] = "Aceptar";
        res[PAUSE] = "Pausa";
        res[BACK] = "Atr\u91a9";
        res[QUIT] = "Salir";
        res[SKIP] = "Omitir";
        res[ABANDON] = "Abandonar";
        res[PLAY] = "Jugar";
        res[RETRY] = "Reintentar";
        res[CONTINUE] = "Continuar";
        res[RESUME] = "Continuar";
        res[INSTRUCTIONS] = "Instrucciones";
        res[SETTINGS] = "Settings";
        res[CREDITS] = "Cr\u9590itos";
        res[LEVEL_PREFIX] = "Nivel ";
        res[BEST_TIME] = "Tiempo r\u958ford";
        res[PAUSED] = "Pausa";
        res[TIME] = "Tiempo";
        res[GAME_COMPLETE] = "Juego completado";
        res[LEVEL_COMPLETE] = "Nivel completado";
        res[GAME_OVER] = "Fin del juego";
        res[SFX_OFF] = "Efectos de sonido no";
        res[SFX_ON] = "Efectos de sonido s\uFFFD";
        res[SOUND] = "Sonido";
        res[OFF] = "No";
        res[ON] = "S\uFFFD";
        
        res[INSTRUCTION_START+0] = "\ue4c7yuda a Anti-pesto a capturar a los " +
                "conejos que atestan los jardines!";
        res[INSTRUCTION_START+1] = "Los botones de direcci\u9ac7 permiten a " +
                "Gromit recoger conejos y empujar objetos.";
        res[INSTRUCTION_START+2] = "Para ganar, coge a todos los conejos y ll\u95a2alos " +
                "al Vac-drain.";
        res[INSTRUCTION_START+3] = "La dinamita estalla cuando la golpea " +
                "una caja. \u8d95ala para destruir los muros y los " +
                "matorrales que bloquean el camino.";
        res[INSTRUCTION_START+4] = "Evita a los enemigos de Gromit, " +
                "golp\u958dlos con un objeto o destr\u9ddcelos.";
        res[INSTRUCTION_START+5] = "Recoge monedas para conseguir " +
                "m\u91a9 tiempo.";
        
        res[CREDITS_TEXT+0] = "Wallace & Gromit: the Curse of the Wererabbit " +
                "characters \uFFFD and \uFFFD Sample Pictures Inc 2005; " +
                "Game \uFFFD 2005 Examplesoft Games Inc. All Rights Reserved.";
        res[CREDITS_TEXT+1] = "Published by Examplesoft Games " +
                "Inc.  All trademarks are the property of their respective owners.";
        res[CREDITS_TEXT+2] = "Thanks to:\nAlan Porter,\nBrian Cole,\nCarl " +
                "Hunt,\nDean Marsh,\nEric Lowe,\nFrank and Gary at Placeholder Labs\n";
        res[CREDITS_TEXT+3] = "Produced by:\nHenry Wood\nGame design:\nIan " +
                "Shaw,\nJack Reed\nProgramming:\nKeith Barton,\nLiam " +
                "Foster\nArtwork:\nMark Ellis,\nNigel Fox-Hale,\nOwen Price";
        
        res[CONFIRM_QUIT_PROMPT] = "\u7dfcbandonar la partida?";
        
        return res;
    }


    /**
     * Fills the table that getString returns when GameScreen.language is 4. The allocation size
     * comes from stringCount, so it grows with the constants automatically, but the entries
     * themselves must be added by hand.
     */
    private static String[] buildItalianStrings() {
        String[] res = new String[stringCount];
        res[LANG_NAME] = "English";
        res[LANG_GERMAN] = "Deutsch";
        res[LANG_ITALIAN] = "Italiano";
        res[LANG_SPANISH] = "Espa\u99c9l";
        res[LANG_FRENCH] = "Fran\u93f0is";
        
        res[SPACE] = " ";
        res[OK] = "Ok";
        res[PAUSE] = "Pausa";
        res[BACK] = "Indietro";
        res[QUIT] = "Esci";
        res[SKIP] = "Salta livello";
        res[ABANDON] = "Abbandona partita";
        res[PLAY] = "Gioca";
        res[RETRY] = "Riprova";
        res[CONTINUE] = "Continua";
        res[RESUME] = "Riprendi";
        res[INSTRUCTIONS] = "Istruzioni";
        res[SETTINGS] = "Settings";
        res[CREDITS] = "Riconoscimenti";
        res[LEVEL_PREFIX] = "Livello ";
        res[BEST_TIME] = "Tempo record";
        res[PAUSED] = "In pausa";
        res[TIME] = "Tempo";
        res[GAME_COMPLETE] = "Gioco completato";
        res[LEVEL_COMPLETE] = "Livello completato";
        res[GAME_OVER] = "Fine partita";
        res[SFX_OFF] = "Effetti sonori off";
        res[SFX_ON] = "Effetti sonori on";
        res[SOUND] = "Audio";
        res[OFF] = "No";
        res[ON] = "S\uFFFD";
        
        res[INSTRUCTION_START+0] = "I conigli stanno deturpando i giardini! " +
                "Aiuta Anti-pesto a catturarli.";
        res[INSTRUCTION_START+1] = "Utilizzi i tasti direzionali per spostare " +
                "Gromit e muovere gli oggetti.";
        res[INSTRUCTION_START+2] = "Per vincere, cattura tutti i conigli e " +
                "conducili al Vac-drain.";
        res[INSTRUCTION_START+3] = "La dinamite esplode se colpita da una " +
                "cassa. Usala per fare saltare le pareti o le siepi che " +
                "ostruiscono il passaggio.";
        res[INSTRUCTION_START+4] = "Evita i nemici di Gromit: colpiscili con " +
                "un oggetto o falli saltare per aria.";
        res[INSTRUCTION_START+5] = "Raccogli i gettoni per ottenere del tempo bonus.";
        
        res[CREDITS_TEXT+0] = "Wallace & Gromit: the Curse of the Wererabbit " +
                "characters \uFFFD and \uFFFD Sample Pictures Inc 2005; " +
                "Game \uFFFD 2005 Examplesoft Games Inc. All Rights Reserved.";
        res[CREDITS_TEXT+1] = "Published by Examplesoft Games " +
                "Inc.  All trademarks are the property of their respective owners.";
        res[CREDITS_TEXT+2] = "Thanks to:\nAlan Porter,\nBrian Cole,\nCarl " +
                "Hunt,\nDean Marsh,\nEric Lowe,\nFrank and Gary at Placeholder Labs";
        res[CREDITS_TEXT+3] = "Produced by:\nHenry Wood\nGame design:\nIan " +
                "Shaw,\nJack Reed\nProgramming:\nKeith Barton,\nLiam " +
                "Foster\nArtwork:\nMark Ellis,\nNigel Fox-Hale,\nOwen Price";
        
        res[CONFIRM_QUIT_PROMPT] = "Abbandonare partita?";
        
        return res;
    }
    
    
    /**
     * Returns the string stored at index in the table that GameScreen.language selects. It
     * returns null when index is outside 0 to stringCount-1, or when that slot was never filled.
     */
    public static String getString(int index) {
        // The table is chosen anew on each call, so a change to GameScreen.language takes effect
        // on the next lookup without rebuilding any table.
        String[] table;
        // A language of 0 selects the Chinese table, 2 German, 3 Spanish and 4 Italian. Any
        // other value, including 1 and negative values, falls through to the English table. The
        // values 2, 3 and 4 equal LANG_GERMAN, LANG_SPANISH and LANG_ITALIAN.
        if (GameScreen.language == 0)
            table = chineseStrings;
        else if (GameScreen.language == 3)
            table = spanishStrings;
        else if (GameScreen.language == 4)
            table = italianStrings;
        else if (GameScreen.language == 2)
            table = germanStrings;
        else
            table = englishStrings;
        
        // Each table has length stringCount, so this check accepts indices 0 to 42. getString(43)
        // and getString(-1) return null instead of throwing, and getString(37) also returns null
        // because no builder fills that slot.
        if (index >= 0 && index < table.length)
            return table[index];
        return null;
    }
}
