// Stand-in for com.zenvito.XportWebServices.MPEGProperties (the Xport MPEG analysis tools, a host program not on any
// registry): the properties of an MPEG transport stream file, read from its packet structure. The first 8 MB give
// the program tables (PAT, PMT: PIDs, stream types), the PCRs and, for MPEG-1/2 video, the sequence, GOP, picture
// and user-data headers; the last 1 MB gives the last PCR (run time, transport rate). What such a reading can't
// give (e.g. the resolution of H.264 video) is answered "unknown", -1 for numbers, false for yes/no questions.
package com.zenvito.XportWebServices;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class MPEGProperties {

    public static final String UNKNOWN = "unknown";

    private static final int PACKET = 188;
    private static final int SYNC = 0x47;
    private static final int HEAD_BYTES = 8 * 1024 * 1024;
    private static final int TAIL_BYTES = 1024 * 1024;
    private static final int MAX_VIDEO_BYTES = 4 * 1024 * 1024;
    private static final double PCR_HZ = 27000000.0;
    private static final long PCR_WRAP = (1L << 33) * 300;
    private static final double[] FRAME_RATES = {-1, 24000 / 1001.0, 24, 25, 30000 / 1001.0, 30, 50, 60000 / 1001.0,
        60};

    private static final Map<String, Analysis> CACHE = new LinkedHashMap<String, Analysis>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Analysis> eldest) {
            return size() > 16;
        }
    };

    private MPEGProperties() {
    }

    /** "" when the file is a readable transport stream with a program and a video stream, else why not. */
    public static String validate(String filename) {
        return analyse(filename).error;
    }

    /** hh:mm:ss.mmm between the first and last PCR. */
    public static String getRunTime(String filename) {
        double s = analyse(filename).seconds();
        if (s < 0) {
            return UNKNOWN;
        }
        long ms = Math.round(s * 1000);
        return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    public static boolean isMPEG2(String filename) {
        return analyse(filename).videoStreamType == 0x02;
    }

    /** MPEG-4 part 2 or part 10 (H.264) video. */
    public static boolean isMPEG4(String filename) {
        int t = analyse(filename).videoStreamType;
        return t == 0x10 || t == 0x1B;
    }

    /** True unless the file is a valid transport stream of MPEG-2 video, the form a re-encode gives. */
    public static boolean needsReEncoding(String filename) {
        Analysis a = analyse(filename);
        return !a.error.isEmpty() || a.videoStreamType != 0x02;
    }

    public static String getEncodingType(String filename) {
        switch (analyse(filename).videoStreamType) {
            case 0x01:
                return "mpeg1";
            case 0x02:
                return "mpeg2";
            case 0x10:
                return "mpeg4";
            case 0x1B:
                return "h264";
            case 0x24:
                return "h265";
            default:
                return UNKNOWN;
        }
    }

    /** Display aspect ratio, e.g. 1.77778 for 16:9. */
    public static double getAspectRatio(String filename) {
        Analysis a = analyse(filename);
        switch (a.aspectCode) {
            case 1:
                return a.height > 0 ? round((double) a.width / a.height) : -1;
            case 2:
                return round(4 / 3.0);
            case 3:
                return round(16 / 9.0);
            case 4:
                return 2.21;
            default:
                return -1;
        }
    }

    public static String getResolution(String filename) {
        Analysis a = analyse(filename);
        return a.width > 0 ? a.width + "x" + a.height : UNKNOWN;
    }

    /** The drop_frame_flag of the first GOP header. */
    public static boolean isDropFrame(String filename) {
        return analyse(filename).dropFrame;
    }

    /** Bits per second between the first and last PCR. */
    public static double getTransportRate(String filename) {
        Analysis a = analyse(filename);
        double s = a.seconds();
        return s > 0 ? Math.round((a.lastPcrOffset - a.firstPcrOffset) * 8 / s) : -1;
    }

    /** The bit rate of the video sequence header, bits per second; -1 when unknown or variable. */
    public static int getVideoRate(String filename) {
        return analyse(filename).videoRate;
    }

    /** PID (as text) to the audio stream's coding, with its channel mode where the first frame shows it. */
    public static HashMap getAudioModes(String filename) {
        return new HashMap<String, String>(analyse(filename).audioModes);
    }

    /** The picture types of the first whole GOP, e.g. "IBBPBBPBBPBB". */
    public static String getGOPStructure(String filename) {
        String g = analyse(filename).firstGop();
        return g == null ? UNKNOWN : g;
    }

    public static int getGOPLength(String filename) {
        String g = analyse(filename).firstGop();
        return g == null ? -1 : g.length();
    }

    /** True when the whole GOPs read differ in length. */
    public static boolean isVariableGOP(String filename) {
        List<String> gops = analyse(filename).gops();
        for (String g : gops) {
            if (g.length() != gops.get(0).length()) {
                return true;
            }
        }
        return false;
    }

    /** True when the rate between successive PCRs stays within 2% of the mean. */
    public static boolean isConstantBitRate(String filename) {
        List<Double> rates = analyse(filename).pcrRates;
        if (rates.size() < 2) {
            return false;
        }
        double sum = 0;
        for (double r : rates) {
            sum += r;
        }
        double mean = sum / rates.size();
        for (double r : rates) {
            if (Math.abs(r - mean) > mean * 0.02) {
                return false;
            }
        }
        return true;
    }

    /** 720 lines or more. */
    public static boolean isHD(String filename) {
        return analyse(filename).height >= 720;
    }

    public static double getFrameRate(String filename) {
        int code = analyse(filename).frameRateCode;
        return code > 0 && code < FRAME_RATES.length ? round(FRAME_RATES[code]) : -1;
    }

    public static int getPCRPid(String filename) {
        return analyse(filename).pcrPid;
    }

    public static int getPMTPid(String filename) {
        return analyse(filename).pmtPid;
    }

    public static int getVideoPid(String filename) {
        return analyse(filename).videoPid;
    }

    /** ATSC closed captions (GA94 user data) in the video. */
    public static boolean hasCC(String filename) {
        return analyse(filename).closedCaptions;
    }

    /** Every property above by name, as text. */
    public static HashMap getMPEGProperties(String filename) {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("validate", validate(filename));
        m.put("runTime", getRunTime(filename));
        m.put("encodingType", getEncodingType(filename));
        m.put("resolution", getResolution(filename));
        m.put("aspectRatio", String.valueOf(getAspectRatio(filename)));
        m.put("frameRate", String.valueOf(getFrameRate(filename)));
        m.put("dropFrame", String.valueOf(isDropFrame(filename)));
        m.put("transportRate", String.valueOf(getTransportRate(filename)));
        m.put("videoRate", String.valueOf(getVideoRate(filename)));
        m.put("constantBitRate", String.valueOf(isConstantBitRate(filename)));
        m.put("GOPStructure", getGOPStructure(filename));
        m.put("GOPLength", String.valueOf(getGOPLength(filename)));
        m.put("variableGOP", String.valueOf(isVariableGOP(filename)));
        m.put("HD", String.valueOf(isHD(filename)));
        m.put("MPEG2", String.valueOf(isMPEG2(filename)));
        m.put("MPEG4", String.valueOf(isMPEG4(filename)));
        m.put("PCRPid", String.valueOf(getPCRPid(filename)));
        m.put("PMTPid", String.valueOf(getPMTPid(filename)));
        m.put("videoPid", String.valueOf(getVideoPid(filename)));
        m.put("audioModes", String.valueOf(getAudioModes(filename)));
        m.put("CC", String.valueOf(hasCC(filename)));
        m.put("needsReEncoding", String.valueOf(needsReEncoding(filename)));
        return m;
    }

    private static double round(double d) {
        return Math.round(d * 100000) / 100000.0;
    }

    // ---------------------------------------------------------------- reading

    private static Analysis analyse(String filename) {
        Path p = filename == null ? null : Paths.get(filename);
        if (p == null || !Files.isRegularFile(p)) {
            return Analysis.failed("file not found: " + filename);
        }
        String key;
        try {
            key = p.toAbsolutePath() + "|" + Files.size(p) + "|" + Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return Analysis.failed("can't read " + filename + ": " + e.getMessage());
        }
        synchronized (CACHE) {
            Analysis a = CACHE.get(key);
            if (a == null) {
                a = read(p);
                CACHE.put(key, a);
            }
            return a;
        }
    }

    private static Analysis read(Path p) {
        Analysis a = new Analysis();
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "r")) {
            long size = f.length();
            byte[] head = new byte[(int) Math.min(size, HEAD_BYTES)];
            f.readFully(head);
            int start = findSync(head);
            if (start < 0) {
                a.error = "not an MPEG transport stream: no packet sync bytes";
                return a;
            }
            a.readHead(head, start);
            if (size > head.length) {
                int tailLength = (int) Math.min(size - head.length, TAIL_BYTES);
                byte[] tail = new byte[tailLength];
                f.seek(size - tailLength);
                f.readFully(tail);
                int tailStart = findSync(tail);
                if (tailStart >= 0) {
                    a.readTail(tail, tailStart, size - tailLength);
                }
            }
        } catch (IOException e) {
            a.error = "can't read " + p + ": " + e.getMessage();
            return a;
        }
        a.check();
        return a;
    }

    /** The offset of the first of three packets in a row that start with the sync byte; -1 if none. */
    private static int findSync(byte[] b) {
        for (int o = 0; o < PACKET && o + PACKET <= b.length; o++) {
            boolean ok = true;
            for (int k = 0; k < 3 && o + k * PACKET < b.length; k++) {
                ok &= (b[o + k * PACKET] & 0xFF) == SYNC;
            }
            if (ok) {
                return o;
            }
        }
        return -1;
    }

    private static int u(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    private static final class Analysis {
        String error = "";
        int pmtPid = -1;
        int pcrPid = -1;
        int videoPid = -1;
        int videoStreamType = -1;
        final Map<Integer, Integer> audioTypes = new TreeMap<Integer, Integer>();
        final Map<String, String> audioModes = new TreeMap<String, String>();
        int width = -1;
        int height = -1;
        int aspectCode = -1;
        int frameRateCode = -1;
        int videoRate = -1;
        boolean dropFrame;
        boolean gopSeen;
        boolean closedCaptions;
        final StringBuilder pictures = new StringBuilder();
        long firstPcr = -1;
        long firstPcrOffset;
        long lastPcr = -1;
        long lastPcrOffset;
        final List<Double> pcrRates = new ArrayList<Double>();
        int lostSyncAt = -1;

        static Analysis failed(String error) {
            Analysis a = new Analysis();
            a.error = error;
            return a;
        }

        double seconds() {
            if (firstPcr < 0 || lastPcr < 0 || lastPcrOffset <= firstPcrOffset) {
                return -1;
            }
            long d = lastPcr - firstPcr;
            return (d < 0 ? d + PCR_WRAP : d) / PCR_HZ;
        }

        /** The whole GOPs: each run of pictures from an I picture to the next. */
        List<String> gops() {
            List<String> result = new ArrayList<String>();
            String s = pictures.toString();
            int i = s.indexOf('I');
            while (i >= 0) {
                int next = s.indexOf('I', i + 1);
                if (next < 0) {
                    break;
                }
                result.add(s.substring(i, next));
                i = next;
            }
            return result;
        }

        String firstGop() {
            List<String> g = gops();
            return g.isEmpty() ? null : g.get(0);
        }

        void readHead(byte[] b, int start) {
            Map<Integer, List<long[]>> pcrs = new HashMap<Integer, List<long[]>>();
            Map<Integer, byte[]> firstAudioPayload = new HashMap<Integer, byte[]>();
            byte[] video = new byte[MAX_VIDEO_BYTES];
            int videoLength = 0;
            for (int o = start; o + PACKET <= b.length; o += PACKET) {
                if (u(b, o) != SYNC) {
                    lostSyncAt = o;
                    break;
                }
                int pid = (u(b, o + 1) & 0x1F) << 8 | u(b, o + 2);
                boolean unitStart = (u(b, o + 1) & 0x40) != 0;
                int afc = u(b, o + 3) >> 4 & 3;
                int payload = o + 4;
                if (afc == 2 || afc == 3) {
                    int afLength = u(b, o + 4);
                    if (afLength > 0 && afLength >= 7 && (u(b, o + 5) & 0x10) != 0) {
                        long base = (long) u(b, o + 6) << 25 | (long) u(b, o + 7) << 17 | (long) u(b, o + 8) << 9
                                | (long) u(b, o + 9) << 1 | u(b, o + 10) >> 7;
                        long ext = (u(b, o + 10) & 1) << 8 | u(b, o + 11);
                        List<long[]> list = pcrs.get(pid);
                        if (list == null) {
                            list = new ArrayList<long[]>();
                            pcrs.put(pid, list);
                        }
                        list.add(new long[] {o, base * 300 + ext});
                    }
                    payload += 1 + afLength;
                }
                if (afc == 0 || afc == 2 || payload >= o + PACKET) {
                    continue;
                }
                if (pid == 0 && unitStart && pmtPid < 0) {
                    readPat(b, payload + 1 + u(b, payload), o + PACKET);
                } else if (pid == pmtPid && unitStart && pcrPid < 0) {
                    readPmt(b, payload + 1 + u(b, payload), o + PACKET);
                } else if (pid == videoPid && videoLength < video.length) {
                    int n = Math.min(o + PACKET - payload, video.length - videoLength);
                    System.arraycopy(b, payload, video, videoLength, n);
                    videoLength += n;
                } else if (audioTypes.containsKey(pid) && unitStart && !firstAudioPayload.containsKey(pid)) {
                    byte[] pes = new byte[o + PACKET - payload];
                    System.arraycopy(b, payload, pes, 0, pes.length);
                    firstAudioPayload.put(pid, pes);
                }
            }
            List<long[]> pcr = pcrs.get(pcrPid);
            if (pcr != null && !pcr.isEmpty()) {
                firstPcrOffset = pcr.get(0)[0];
                firstPcr = pcr.get(0)[1];
                lastPcrOffset = pcr.get(pcr.size() - 1)[0];
                lastPcr = pcr.get(pcr.size() - 1)[1];
                for (int i = 1; i < pcr.size(); i++) {
                    long d = pcr.get(i)[1] - pcr.get(i - 1)[1];
                    if (d > 0) {
                        pcrRates.add((pcr.get(i)[0] - pcr.get(i - 1)[0]) * 8 * PCR_HZ / d);
                    }
                }
            }
            if (videoStreamType == 0x01 || videoStreamType == 0x02) {
                readMpegVideo(video, videoLength);
            }
            for (Map.Entry<Integer, Integer> e : audioTypes.entrySet()) {
                audioModes.put(String.valueOf(e.getKey()), audioMode(e.getValue(), firstAudioPayload.get(e.getKey())));
            }
        }

        void readTail(byte[] b, int start, long fileOffset) {
            for (int o = start; o + PACKET <= b.length; o += PACKET) {
                int pid = (u(b, o + 1) & 0x1F) << 8 | u(b, o + 2);
                int afc = u(b, o + 3) >> 4 & 3;
                if (u(b, o) == SYNC && pid == pcrPid && (afc == 2 || afc == 3) && u(b, o + 4) >= 7
                        && (u(b, o + 5) & 0x10) != 0) {
                    long base = (long) u(b, o + 6) << 25 | (long) u(b, o + 7) << 17 | (long) u(b, o + 8) << 9
                            | (long) u(b, o + 9) << 1 | u(b, o + 10) >> 7;
                    lastPcr = base * 300 + ((u(b, o + 10) & 1) << 8 | u(b, o + 11));
                    lastPcrOffset = fileOffset + o;
                }
            }
        }

        /** The PMT PID of the first program of a PAT section starting at {@code s}. */
        private void readPat(byte[] b, int s, int end) {
            if (s + 8 > end || u(b, s) != 0x00) {
                return;
            }
            int sectionEnd = Math.min(end, s + 3 + ((u(b, s + 1) & 0x0F) << 8 | u(b, s + 2)) - 4);
            for (int i = s + 8; i + 4 <= sectionEnd; i += 4) {
                int program = u(b, i) << 8 | u(b, i + 1);
                if (program != 0) {
                    pmtPid = (u(b, i + 2) & 0x1F) << 8 | u(b, i + 3);
                    return;
                }
            }
        }

        /** The PCR PID and the elementary streams of a PMT section starting at {@code s}. */
        private void readPmt(byte[] b, int s, int end) {
            if (s + 12 > end || u(b, s) != 0x02) {
                return;
            }
            int sectionEnd = Math.min(end, s + 3 + ((u(b, s + 1) & 0x0F) << 8 | u(b, s + 2)) - 4);
            pcrPid = (u(b, s + 8) & 0x1F) << 8 | u(b, s + 9);
            int i = s + 12 + ((u(b, s + 10) & 0x0F) << 8 | u(b, s + 11));
            while (i + 5 <= sectionEnd) {
                int type = u(b, i);
                int pid = (u(b, i + 1) & 0x1F) << 8 | u(b, i + 2);
                int infoLength = (u(b, i + 3) & 0x0F) << 8 | u(b, i + 4);
                if (type == 0x06 && hasDescriptor(b, i + 5, Math.min(i + 5 + infoLength, sectionEnd), 0x6A)) {
                    type = 0x81;
                }
                if ((type == 0x01 || type == 0x02 || type == 0x10 || type == 0x1B || type == 0x24) && videoPid < 0) {
                    videoPid = pid;
                    videoStreamType = type;
                } else if (type == 0x03 || type == 0x04 || type == 0x0F || type == 0x11 || type == 0x81
                        || type == 0x87) {
                    audioTypes.put(pid, type);
                }
                i += 5 + infoLength;
            }
        }

        private static boolean hasDescriptor(byte[] b, int i, int end, int tag) {
            while (i + 2 <= end) {
                if (u(b, i) == tag) {
                    return true;
                }
                i += 2 + u(b, i + 1);
            }
            return false;
        }

        /** Sequence, GOP, picture and user-data headers of MPEG-1/2 video. */
        private void readMpegVideo(byte[] v, int length) {
            for (int i = 0; i + 12 <= length; i++) {
                if (v[i] != 0 || v[i + 1] != 0 || v[i + 2] != 1) {
                    continue;
                }
                int code = u(v, i + 3);
                if (code == 0xB3 && width < 0) {
                    width = u(v, i + 4) << 4 | u(v, i + 5) >> 4;
                    height = (u(v, i + 5) & 0x0F) << 8 | u(v, i + 6);
                    aspectCode = u(v, i + 7) >> 4;
                    frameRateCode = u(v, i + 7) & 0x0F;
                    int rate = u(v, i + 8) << 10 | u(v, i + 9) << 2 | u(v, i + 10) >> 6;
                    videoRate = rate == 0x3FFFF ? -1 : rate * 400;
                } else if (code == 0xB8 && !gopSeen) {
                    gopSeen = true;
                    dropFrame = (u(v, i + 4) & 0x80) != 0;
                } else if (code == 0x00) {
                    int type = u(v, i + 5) >> 3 & 7;
                    if (type >= 1 && type <= 3) {
                        pictures.append("IPB".charAt(type - 1));
                    }
                } else if (code == 0xB2 && "GA94".equals(new String(v, i + 4, 4, StandardCharsets.US_ASCII))) {
                    closedCaptions = true;
                }
            }
        }

        /** The coding of an audio stream, with the channel mode of its first MPEG-audio or AC-3 frame. */
        private static String audioMode(int type, byte[] pes) {
            String coding;
            switch (type) {
                case 0x03:
                    coding = "MPEG-1 audio";
                    break;
                case 0x04:
                    coding = "MPEG-2 audio";
                    break;
                case 0x0F:
                    coding = "AAC";
                    break;
                case 0x11:
                    coding = "AAC-LATM";
                    break;
                case 0x81:
                    coding = "AC-3";
                    break;
                default:
                    coding = "E-AC-3";
                    break;
            }
            if (pes == null || pes.length < 9 || pes[0] != 0 || pes[1] != 0 || pes[2] != 1) {
                return coding;
            }
            int es = 9 + u(pes, 8);
            for (int i = es; i + 7 < pes.length; i++) {
                if ((type == 0x03 || type == 0x04) && u(pes, i) == 0xFF && (u(pes, i + 1) & 0xE0) == 0xE0) {
                    String[] modes = {"stereo", "joint stereo", "dual channel", "mono"};
                    return coding + " " + modes[u(pes, i + 3) >> 6];
                }
                if (type == 0x81 && u(pes, i) == 0x0B && u(pes, i + 1) == 0x77) {
                    String[] modes = {"1+1", "1/0", "2/0", "3/0", "2/1", "3/1", "2/2", "3/2"};
                    return coding + " " + modes[u(pes, i + 6) >> 5];
                }
            }
            return coding;
        }

        void check() {
            if (!error.isEmpty()) {
                return;
            }
            List<String> problems = new ArrayList<String>();
            if (lostSyncAt >= 0) {
                problems.add("packet sync lost at byte " + lostSyncAt);
            }
            if (pmtPid < 0) {
                problems.add("no program association table");
            } else if (pcrPid < 0) {
                problems.add("no program map table on PID " + pmtPid);
            } else if (videoPid < 0) {
                problems.add("no video stream");
            }
            error = String.join("; ", problems);
        }
    }
}
