/*
 * Writes a small en.yml into the plugin's lang folder before the server starts, then checks Lang.
 * t joins a list with newlines, fills %placeholders% from name-value pairs, and returns the key
 * itself when it is missing. c turns & codes, § codes and &# hex colours into coloured components.
 */
package com.f66.backrooms.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.f66.backrooms.TestServer;

import java.io.File;
import java.nio.file.Files;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LangTest {

    @TempDir
    File dir;

    @Test
    void listsPlaceholdersAndColours() throws Exception {
        // Written before the server is built, so the file is there when the plugin starts.
        File lang = new File(TestServer.data(dir), "lang");
        lang.mkdirs();
        Files.writeString(new File(lang, "en.yml").toPath(), String.join("\n",
                "test:",
                "  lines: [one, two]",
                "  hello: \"Hi %name%, %n% left\"",
                "  amp: \"&aGreen\"",
                "  section: \"§cRed\"",
                "  hex: \"&#00ff00Hex\"", ""));
        try (TestServer t = new TestServer(dir)) {
            LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();
            assertEquals("one\ntwo", Lang.t("test.lines"));
            // Name-value pairs follow the key: "name" to "Alice" and "n" to 3 give "Hi Alice, 3
            // left".
            assertEquals("Hi Alice, 3 left", Lang.t("test.hello", "name", "Alice", "n", 3));
            assertEquals("§aGreen", legacy.serialize(Lang.c("test.amp")));
            assertEquals("§cRed", legacy.serialize(Lang.c("test.section")));
            // A serializer with hex colours enabled is needed to write the hex colour back as
            // §#00ff00.
            assertEquals("§#00ff00Hex", LegacyComponentSerializer.builder().character('§').hexColors().build()
                    .serialize(Lang.c("test.hex")));
            assertEquals("test.missing", Lang.t("test.missing"));
        }
    }
}
