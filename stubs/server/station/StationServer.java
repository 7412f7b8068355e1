/*
 * Stand-in for the station's server, which can't be had here. It uses the JDK alone and listens on
 * 127.0.0.1 at the given port:
 *   /now-playing.json  the set on air now, from the weekly schedule file (404 when none)
 *   /next-set.json     the next set to start (404 when none)
 *   /station           an endless audio/mpeg stream of silent MPEG-1 Layer III frames
 * Start: java stubs/server/station/StationServer.java PORT [SCHEDULE]
 * Each schedule line is: weekday;HH:mm start;HH:mm end;time zone;artist;title
 * An end at or before the start ends on the next day. Lines starting with # are left out.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;

public final class StationServer {
    private static final DateTimeFormatter PHP_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
    /** 128 kbit/s, 44.1 kHz, no padding: 144 * 128000 / 44100 = 417 bytes a frame. */
    private static final byte[] SILENT_FRAME = new byte[417];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    private StationServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path schedule = Paths.get(args.length > 1 ? args[1] : "stubs/server/schedule.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/now-playing.json", exchange -> answerSet(exchange, onAir(read(schedule), ZonedDateTime.now())));
        server.createContext("/next-set.json", exchange -> answerSet(exchange, next(read(schedule), ZonedDateTime.now())));
        server.createContext("/station", StationServer::streamSilence);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("station server on http://127.0.0.1:" + port + " with " + schedule);
    }

    /** Answers an endless audio/mpeg stream of silent frames until the client hangs up. */
    public static void streamSilence(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(SILENT_FRAME);
            }
        } catch (IOException hungUp) {
            exchange.close();
        }
    }

    static List<Slot> read(Path schedule) throws IOException {
        List<Slot> slots = new ArrayList<>();
        for (String line : Files.readAllLines(schedule, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";", 6);
            slots.add(new Slot(DayOfWeek.valueOf(f[0].trim().toUpperCase()), LocalTime.parse(f[1].trim()),
                    LocalTime.parse(f[2].trim()), ZoneId.of(f[3].trim()), f[4].trim(), f[5].trim()));
        }
        return slots;
    }

    /** The occurrence of a slot that is on air at the time, if any. */
    static Optional<Occurrence> onAir(List<Slot> slots, ZonedDateTime now) {
        return occurrences(slots, now).stream()
                .filter(o -> !o.start.isAfter(now) && o.end.isAfter(now))
                .findFirst();
    }

    /** The occurrence that starts next after the time, if any. */
    static Optional<Occurrence> next(List<Slot> slots, ZonedDateTime now) {
        return occurrences(slots, now).stream()
                .filter(o -> o.start.isAfter(now))
                .min(Comparator.comparing(o -> o.start.toInstant()));
    }

    /** Each slot's occurrences in the week before, the week of and the week after the time. */
    private static List<Occurrence> occurrences(List<Slot> slots, ZonedDateTime now) {
        List<Occurrence> occurrences = new ArrayList<>();
        for (Slot slot : slots) {
            ZonedDateTime local = now.withZoneSameInstant(slot.zone);
            ZonedDateTime day = local.with(TemporalAdjusters.previousOrSame(slot.day)).with(slot.start);
            for (int week = -1; week <= 1; week++) {
                ZonedDateTime start = day.plusWeeks(week);
                ZonedDateTime end = start.with(slot.end);
                if (!end.isAfter(start)) {
                    end = end.plusDays(1);
                }
                occurrences.add(new Occurrence(slot, start, end));
            }
        }
        return occurrences;
    }

    private static void answerSet(HttpExchange exchange, Optional<Occurrence> set) throws IOException {
        byte[] body = set.map(StationServer::json).orElse("{\"error\": \"no set\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(set.isPresent() ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String json(Occurrence o) {
        return "{\"artist\": " + quote(o.slot.artist) + ", \"title\": " + quote(o.slot.title)
                + ", \"start_date\": " + date(o.start) + ", \"end_date\": " + date(o.end) + "}";
    }

    private static String date(ZonedDateTime time) {
        return "{\"date\": \"" + PHP_DATE.format(time) + "\", \"timezone_type\": 3, \"timezone\": " + quote(time.getZone().getId()) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static final class Slot {
        final DayOfWeek day;
        final LocalTime start;
        final LocalTime end;
        final ZoneId zone;
        final String artist;
        final String title;

        Slot(DayOfWeek day, LocalTime start, LocalTime end, ZoneId zone, String artist, String title) {
            this.day = day;
            this.start = start;
            this.end = end;
            this.zone = zone;
            this.artist = artist;
            this.title = title;
        }
    }

    static final class Occurrence {
        final Slot slot;
        final ZonedDateTime start;
        final ZonedDateTime end;

        Occurrence(Slot slot, ZonedDateTime start, ZonedDateTime end) {
            this.slot = slot;
            this.start = start;
            this.end = end;
        }
    }
}
