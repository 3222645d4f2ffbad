package com.pelrilin.kabibi.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands for the publisher's file hosting: builds the files the backend serves (cover and
 * thumbnail images, issue PDFs, enrichment zips) from the data, so the stand-in keeps no binary
 * files. Each builder gives the same bytes for the same input, so the sizes announced in the issue
 * JSON match what a download gets.
 */
final class GeneratedFiles {

    private GeneratedFiles() {
    }

    /** A PNG image of the given size filled with one colour (0xRRGGBB). */
    static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++)
            raw.write(row);
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished())
            compressed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits per sample, RGB, no interlace

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * An uncompressed PDF with one A4 page per text: each page shows the title, its page number
     * and its text in Helvetica. Its trailer names the password protection that the app's issues
     * carry (the reader opens only protected issues); the page contents are left plain.
     */
    static byte[] pdf(String title, List<String> pageTexts) {
        int pageCount = pageTexts.size();
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageCount; i++)
            kids.append(4 + i * 2).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + pageCount + " /MediaBox [0 0 595 842] >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pageCount; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + i * 2) + " 0 R >>");
            String content = "BT /F1 24 Tf 50 780 Td (" + pdfText(title) + ") Tj ET\n"
                    + "BT /F1 12 Tf 50 750 Td (Page " + (i + 1) + ") Tj ET\n"
                    + "BT /F1 14 Tf 50 700 Td (" + pdfText(pageTexts.get(i)) + ") Tj ET\n";
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        }

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Encrypt << /Filter /Standard >> >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Escapes a text for a PDF string literal; characters beyond Latin-1 become '?'. */
    private static String pdfText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\')
                sb.append('\\');
            sb.append(c < 256 && c >= 32 ? c : '?');
        }
        return sb.toString();
    }

    /**
     * A zip of every file under dir, named by its path relative to dir, with a fixed entry time.
     * In its JSON files "${base}" stands for the server's base URL.
     */
    static byte[] zip(File dir, String baseUrl) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/'));
                entry.setTime(0);
                zip.putNextEntry(entry);
                byte[] bytes = Files.readAllBytes(file);
                if (file.toString().endsWith(".json"))
                    bytes = new String(bytes, StandardCharsets.UTF_8).replace("${base}", baseUrl).getBytes(StandardCharsets.UTF_8);
                zip.write(bytes);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
