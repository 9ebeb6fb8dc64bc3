/*
 * Draws a full-screen panel with two pages: the local mod manifest from
 * ClientManifestService.latest() and the managed-path scan from ClientManagedPathService.
 * func_73866_w_ lays out the panel and rebuilds the buttons, func_146284_a acts on a button by its
 * id, func_73863_a draws the header, the local scan progress box and the current page, and a left
 * click picks a row. The shared fields page, selected, listTop and notice link them. listTop is
 * written while drawing and read when a click is handled, so row hit-testing follows the last
 * frame drawn.
 */
package com.bralelor.client.gui;

import com.bralelor.client.managed.ClientManagedPathService;
import com.bralelor.client.modlist.ClientManifestService;
import com.bralelor.client.modlist.ClientModlistScanner;
import com.bralelor.shared.modlist.LocalManifestProgress;
import com.bralelor.shared.modlist.ModlistReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.opengl.GL11;

public class GuiBraleLor extends GuiScreen {
  private static final int GREEN = 0x78D99A, MUTED = 0x789180, AMBER = 0xE2B85C, WHITE = 0xD8E5DC;
  /**
   * page and selected index whichever list the current page shows; listTop is the y of the first
   * row, and notice is the status text shown above the buttons.
   */
  private int left, right, top, bottom, page, listTop, selected; private String notice = "";
  private boolean managedPage;

  /**
   * Layout cache for the local progress box; localLayout rebuilds it only when the panel width or
   * the progress state changes.
   */
  private LocalManifestProgress localStatus;
  private LocalManifestProgress.State localLayoutState;
  private int localWidth, localHeight;
  private float localTitleScale;
  private final List<String> localLines = new ArrayList<String>();

  /**
   * Centres a panel at most 760 px wide with an 8 px margin; at a width of 854, min(380, 419) =
   * 380 gives left 47 and right 807. Five buttons share the inner width minus four 4 px gaps, so
   * (740 − 16) / 5 = 144 px each, never below 70.
   */
  @Override public void func_73866_w_() {
    int horizontal = 380;
    left = Math.max(8, field_146294_l / 2 - Math.min(horizontal, field_146294_l / 2 - 8));
    right = field_146294_l - left;
    top = 8;
    bottom = field_146295_m - 8;
    int availableButtons = Math.max(220, right - left - 20);
    int gap = 4;
    int primaryButtonWidth = Math.max(70, (availableButtons - (gap * 4)) / 5);
    int x = left + 10, y = bottom - 50; field_146292_n.clear();
    field_146292_n.add(new TerminalButton(1, x, y, primaryButtonWidth, "COPY ALL JSON")); x += primaryButtonWidth + gap;
    field_146292_n.add(new TerminalButton(2, x, y, primaryButtonWidth, "REGENERATE TXT")); x += primaryButtonWidth + gap;
    field_146292_n.add(new TerminalButton(3, x, y, primaryButtonWidth, "PENDING UPDATES")); x += primaryButtonWidth + gap;
    field_146292_n.add(new TerminalButton(8, x, y, primaryButtonWidth, "RELOAD POLICY")); x += primaryButtonWidth + gap;
    field_146292_n.add(new TerminalButton(6, x, y, primaryButtonWidth, "COPY ENTRY"));
    x = left + 10; y = bottom - 26;
    field_146292_n.add(new TerminalButton(4, x, y, primaryButtonWidth, "< PREVIOUS")); x += primaryButtonWidth + gap;
    field_146292_n.add(new TerminalButton(5, x, y, primaryButtonWidth, "NEXT >")); x += primaryButtonWidth + gap;
    field_146292_n.add(new TerminalButton(7, x, y, primaryButtonWidth, "COPY HASH"));
    // The toggle is labelled with the page it switches to.
    field_146292_n.add(new TerminalButton(9, right - 112, top + 32, 100,
        managedPage ? "MOD HASHES" : "MANAGED PATHS"));
        field_146292_n.add(new TerminalButton(14, right - 218, top + 32, 100, "HOW TO USE"));
    // These sit on the same top-row slots as ids 1 to 4; the loop below hides those manifest
    // buttons, so only one set shows on this page.
    if (managedPage) {
      field_146292_n.add(new TerminalButton(10, left + 10, bottom - 50, primaryButtonWidth, "REFRESH HASHES"));
      field_146292_n.add(new TerminalButton(11, left + 10 + primaryButtonWidth + gap, bottom - 50, primaryButtonWidth,
          "COPY ALL JSON"));
      field_146292_n.add(new TerminalButton(12, left + 10 + (primaryButtonWidth + gap) * 2, bottom - 50, primaryButtonWidth,
          "COPY JSON ENTRY"));
      field_146292_n.add(new TerminalButton(13, left + 10 + (primaryButtonWidth + gap) * 3, bottom - 50, primaryButtonWidth,
          "COPY PATH"));
    }
    // On the managed-path page only paging and hash copy stay visible from the manifest row.
    for (GuiButton item : field_146292_n) if (managedPage && item.field_146127_k >= 1 && item.field_146127_k <= 8)
      item.field_146125_m = item.field_146127_k == 4 || item.field_146127_k == 5 || item.field_146127_k == 7;
    // Server-only client policy actions do not belong in singleplayer.
    if (isSingleplayer())
      for (GuiButton item : field_146292_n) if (item.field_146127_k == 3 || item.field_146127_k == 8)
        item.field_146124_l = false;
  }

  /**
   * Order matters here: ids 14, 9 and 10 return before the managed selection is looked up, and the
   * managed-page check for id 7 comes before the manifest branch, so COPY HASH copies the
   * managed-path hash on that page.
   */
  @Override protected void func_146284_a(GuiButton button) {
    ModlistReport report = ClientManifestService.latest();
    if (button.field_146127_k == 14) { field_146297_k.func_147108_a(new GuiAntiSkidHelp(this)); return; }
    if (button.field_146127_k == 9) {
      // selected and page index the other list, so both reset, and the buttons are rebuilt to swap
      // visibility and the toggle label.
      managedPage = !managedPage;
      page = 0;
      selected = 0;
      func_73866_w_();
      return;
    }
    if (button.field_146127_k == 10) {
      ClientManagedPathService.refresh();
      notice = ClientManagedPathService.error().isEmpty() ? "[PASS] Managed-path hashes refreshed."
          : "[FAIL] " + ClientManagedPathService.error();
      return;
    }
    // selectedManaged is null when selected is outside the managed list, for example after
    // switching pages with a manifest row chosen.
    List<ClientManagedPathService.Entry> managedEntries = ClientManagedPathService.entries();
    ClientManagedPathService.Entry selectedManaged = selected >= 0 && selected < managedEntries.size()
        ? managedEntries.get(selected) : null;
    if (button.field_146127_k == 11) {
      func_146275_d(ClientManagedPathService.allJson());
      notice = "[PASS] Server-ready managed_paths.json copied.";
      return;
    }
    if (button.field_146127_k == 12) {
      String json = ClientManagedPathService.entryJson(selectedManaged);
      if (!json.isEmpty()) {
        func_146275_d(json);
        notice = "[PASS] Managed-path JSON entry copied.";
      } else {
        notice = "[FAIL] Scan must succeed before export.";
      }
      return;
    }
    // With no managed selection, id 13 falls through to the chain below, where no branch matches
    // it, so nothing happens.
    if (button.field_146127_k == 13 && selectedManaged != null) {
      func_146275_d(selectedManaged.policy.path);
      notice = "[PASS] Managed path copied.";
      return;
    }
    if (button.field_146127_k == 7 && managedPage) {
      String hash = ClientManagedPathService.copyHash(selectedManaged);
      if (!hash.isEmpty()) {
        func_146275_d(hash);
        notice = "[PASS] Full BLAKE3-256 value copied.";
      } else {
        notice = "[FAIL] Scan must succeed before copying.";
      }
      return;
    }
    // Ids 6 and 7 act only when valid(report) holds. NEXT increments page with no upper bound; the
    // next draw clamps it to pages − 1.
    if (button.field_146127_k == 1) { func_146275_d(ClientManifestService.policyJson(report)); notice = "[PASS] Policy JSON copied."; }
    else if (button.field_146127_k == 2) notice = ClientManifestService.regenerate() ? "[PENDING] Export refresh queued." : "[FAIL] Export: " + ClientManifestService.lastExportError();
    // These are server commands; the server decides whether the player may run them.
    else if (button.field_146127_k == 3 && field_146297_k.field_71439_g != null) { field_146297_k.field_71439_g.func_71165_d("/bralelor hashupdates"); notice = "[PENDING] Requested server hash updates; permission required."; }
    else if (button.field_146127_k == 8 && field_146297_k.field_71439_g != null) { field_146297_k.field_71439_g.func_71165_d("/bralelor reload"); notice = "[PENDING] Requested server policy reload; permission required."; }
    else if (button.field_146127_k == 6 && valid(report)) { func_146275_d(ClientManifestService.entryJson(report.entries.get(selected))); notice = "[PASS] Full selected entry copied."; }
    else if (button.field_146127_k == 7 && valid(report)) { func_146275_d(report.entries.get(selected).hash); notice = "[PASS] Full BLAKE3-256 value copied."; }
    else if (button.field_146127_k == 4) page = Math.max(0, page - 1);
    else if (button.field_146127_k == 5) page++;
  }

  @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    func_73734_a(0, 0, field_146294_l, field_146295_m, 0x99000000);
    panel(left, top, right, bottom, 0xE6080C09, 0xFF315C40);
    func_73731_b(field_146289_q, "ANTI SKID", left + 14, top + 12, GREEN);
    func_73731_b(field_146289_q, "CLIENT INTEGRITY SYSTEM", left + 14, top + 25, MUTED);
    func_73731_b(field_146289_q, "Learn to Play.", left + 14, top + 38, WHITE);
        // localLayout must run first because it sets localStatus, which the compact test reads.
        // The header rows are dropped when the window is shorter than 380 px with the progress box
        // expanded on the manifest page, or 340 px otherwise.
        localLayout();
    // Preserve header, manifest, notice, and fixed footer on intentionally compact windows.
    boolean compactHeader = field_146295_m < (!managedPage && localStatus.expanded() ? 380 : 340);
    // Singleplayer has no server challenge or server-authoritative policy state.
    boolean local = isSingleplayer();
    // The badge is green only when a server challenge was received, amber when not, and muted in
    // singleplayer.
    String mode = local ? "SINGLEPLAYER"
        : ClientManifestService.hasServerChallenge() ? "[PASS] ONLINE" : "[WARN] UNKNOWN";
    drawRight(mode, right - 14, top + 12,
        local ? MUTED : ClientManifestService.hasServerChallenge() ? GREEN : AMBER);
    line(top + 53);
    if (!compactHeader) {
      func_73731_b(field_146289_q, ":: SERVER / ATTESTATION STATUS", left + 14, top + 62, GREEN);
    status(local ? "Mode" : "Challenge", local ? "SINGLEPLAYER"
        : ClientManifestService.hasServerChallenge() ? "[PASS] RECEIVED" : "[WARN] NOT RECEIVED", top + 76);
    ModlistReport attested = ClientManifestService.attested();
    status(local ? "Modlist policy" : "Manifest",
        local ? "NOT APPLICABLE"
        : (attested == null ? "[WARN] PENDING" : "[PASS] COMPLETE"), top + 88);
    status("Managed paths", local ? "NOT APPLICABLE"
        : (attested == null ? "[WARN] PENDING"
        : "ATTESTED=" + attested.managedPaths.size()), top + 100);
    status("Policy generation", local
        ? "NOT APPLICABLE"
        : "SERVER-AUTHORITATIVE / USE STATUS", top + 112);
    line(top + 126);
    }
    // The managed page returns early but still calls super, so its buttons are drawn.
    ModlistReport report = ClientManifestService.latest();
        if (managedPage) {
            drawManagedPaths();
            super.func_73863_a(mouseX, mouseY, partialTicks);
            return;
        }
    List<ModlistReport.Entry> entries = report == null ? Collections.<ModlistReport.Entry>emptyList() : report.entries;
        // In compact mode the progress box takes the place of the header rows, starting at top +
        // 58 instead of top + 131.
        int progressY = compactHeader ? top + 58 : top + 131;
        drawLocalStatus(progressY);
        // The list starts 20 px below the progress box, so it moves as the box grows or shrinks;
        // clicks use this value.
        listTop = progressY + localHeight + 20;
        int manifestBottom = bottom - 82;
    // Rows are 24 px high; with listTop 211 and manifestBottom 390, 179 / 24 = 7 rows, and 20
    // entries give ceil(20 / 7) = 3 pages.
    int rows = Math.max(1, (manifestBottom - listTop) / 24), pages = Math.max(1, (entries.size() + rows - 1) / rows);
    // Pulls page back into range after NEXT or after the list shrinks.
    if (page >= pages) page = pages - 1;
        // The section title is skipped when the progress box has pushed the list below the
        // manifest area.
        if (listTop - 16 < manifestBottom) {
    func_73731_b(field_146289_q, ":: LOCAL MANIFEST  SOURCES=" + entries.size() + "  PAGE=" + (page + 1) + "/" + pages, left + 14, listTop - 16, GREEN);
        }
    int y = listTop;
    // Each row stops at the page end, the list end, or when a 22 px row would cross
    // manifestBottom.
    for (int i = page * rows; i < entries.size() && i < page * rows + rows && y + 22 <= manifestBottom; i++, y += 24) {
      ModlistReport.Entry e = entries.get(i);
      if (i == selected) func_73734_a(left + 12, y - 2, right - 12, y + 20, 0x55234730);
      func_73731_b(field_146289_q, (i == selected ? "> " : "  ") + fit(e.modid + " " + e.version, right - left - 48), left + 16, y, i == selected ? GREEN : WHITE);
      func_73731_b(field_146289_q, "  FILE " + fit(e.fileName, right - left - 75), left + 24, y + 10, MUTED);
      // Hashes of "jar" sources are green; any other source type is amber.
      drawRight("B3 " + compact(e.hash), right - 18, y + 10, "jar".equals(e.sourceType) ? GREEN : AMBER);
    }
        // The notice and the version line are drawn only while the progress box leaves room above
        // the button rows.
        if (progressY + localHeight < bottom - 70) {
            func_73732_a(field_146289_q, notice.isEmpty() ? "[PASS] Export target: " + relativePath() : notice,
                field_146294_l / 2, bottom - 64, notice.startsWith("[FAIL]") ? 0xFFDF6868 : notice.startsWith("[PENDING]") ? AMBER : MUTED);
            if (progressY + localHeight < bottom - 80)
                func_73731_b(field_146289_q, "BraleLor 1.0.6.1", left + 14, bottom - 76, MUTED);
        }
        drawRight("DEVELOPED BY SAMPLEAUTHOR", right - 14, bottom - 20, GREEN);
        super.func_73863_a(mouseX, mouseY, partialTicks);
  }

  /**
   * Only left clicks select. The row is (mouseY − listTop) / rowHeight with the same row height as
   * the current page's drawing: listTop 211 and mouseY 260 give row 2, which on page 1 with 7 rows
   * selects index 9. The mouseY ≥ listTop test keeps clicks just above the list, which would round
   * to row 0, from selecting anything.
   */
  @Override protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
    super.func_73864_a(mouseX, mouseY, mouseButton);
    if (mouseButton != 0) return;
    ModlistReport report = ClientManifestService.latest();
        int manifestBottom = bottom - 82;
        int rowHeight = managedPage ? 34 : 24;
        int rows = Math.max(1, (manifestBottom - listTop) / rowHeight);
        int row = (mouseY - listTop) / rowHeight;
        if (mouseY >= listTop && mouseY < manifestBottom && row >= 0 && row < rows
                && (managedPage ? page * rows + row < ClientManagedPathService.entries().size()
                : report != null && page * rows + row < report.entries.size())) {
      selected = page * rows + row;
            notice = "[PASS] Selected " + (managedPage
                    ? ClientManagedPathService.entries().get(selected).policy.name
                    : report.entries.get(selected).modid) + ".";
        }
    }

    /**
     * Draws the managed list at a fixed listTop of top + 151 in 34 px rows holding three text
     * lines each; the row count matches the managed-page branch of the click handler.
     */
    private void drawManagedPaths() {
        List<ClientManagedPathService.Entry> entries = ClientManagedPathService.entries();
        listTop = top + 151;
        int manifestBottom = bottom - 82;
        int rows = Math.max(1, (manifestBottom - listTop) / 34);
        int pages = Math.max(1, (entries.size() + rows - 1) / rows);
        if (page >= pages) page = pages - 1;
    func_73731_b(field_146289_q, ":: MANAGED PATHS  ENTRIES=" + entries.size() + "  PAGE=" + (page + 1) + "/" + pages, left + 14, top + 135, GREEN);
        int y = listTop;
        for (int i = page * rows; i < entries.size() && i < page * rows + rows; i++, y += 34) {
            ClientManagedPathService.Entry entry = entries.get(i);
            if (i == selected) func_73734_a(left + 12, y - 2, right - 12, y + 30, 0x55234730);
            func_73731_b(field_146289_q, (i == selected ? "> " : "  ") + fit(entry.policy.name + "  "
                    + entry.policy.type.wireName(), right - left - 48), left + 16, y, i == selected ? GREEN : WHITE);
            func_73731_b(field_146289_q, "  PATH " + fit(entry.policy.path,
                    right - left - 90), left + 24, y + 10, MUTED);
            // The hash is green only for a scan that succeeded.
            drawRight("B3 " + compact(ClientManagedPathService.copyHash(entry)), right - 18, y + 10,
                    entry.result != null && entry.result.succeeded() ? GREEN : AMBER);
            // A failed result appends its failure text, shortened to fit; the status is green only
            // for "Match" or "Local".
            func_73731_b(field_146289_q, "  STATUS " + entry.status()
                    + (entry.result != null && !entry.result.succeeded() ? " \u2014 " + fit(entry.result.failure, right - left - 180)
                    : ""), left + 24, y + 20, "Match".equals(entry.status()) || "Local".equals(entry.status()) ? GREEN : AMBER);
        }
    // Here notice is red for [FAIL] and muted for everything else, with no amber for [PENDING].
    func_73732_a(field_146289_q, notice.isEmpty()
                ? "Local definitions: config/bralelor/managed_paths.json" : notice, field_146294_l / 2, bottom - 64, notice.startsWith("[FAIL]") ? 0xFFDF6868 : MUTED);
    func_73731_b(field_146289_q, "Only successful scans are exportable; server policy remains authoritative.", left + 14, bottom - 76, MUTED);
    }

  /**
   * Keeps the game running while the screen is open.
   */
  @Override public boolean func_73868_f() { return false; }

  /**
   * The title scale is capped at 1.6 and shrinks so the title fits within width − 48; a 300 px
   * title in a 760 px panel gives 712 / 300 = 2.37, capped to 1.6. The height is 12 + ceil(9 ×
   * scale) + 10 per wrapped line, plus 22 for the count and bar while active. For example, 1.6 and
   * 4 lines give 12 + 15 + 40 + 22 = 89; a collapsed box is 22.
   */
  private void localLayout() {
    localStatus = ClientModlistScanner.localProgress(); if (localWidth == right - left && localLayoutState == localStatus.state) return;
    localWidth = right - left; localLayoutState = localStatus.state; localTitleScale = Math.min(1.60F, (localWidth - 48.0F) / textWidth(localStatus.title)); localLines.clear();
    if (localStatus.expanded()) { wrap(localStatus.detail, localWidth - 48, localLines); if (localStatus.active()) wrap(localStatus.explanation, localWidth - 48, localLines); if (localStatus.active()) wrap("This process runs in the background.", localWidth - 48, localLines); if (localStatus.active()) wrap("Your mod list will appear when complete.", localWidth - 48, localLines); }
    localHeight = localStatus.expanded() ? 12 + (int)Math.ceil(9F * localTitleScale) + localLines.size() * 10 + (localStatus.active() ? 22 : 0) : 22;
  }

        /**
         * The border colour follows the state: green when completed, red when failed, amber
         * otherwise.
         */
        private void drawLocalStatus(int y) {
    int color = localStatus.state == LocalManifestProgress.State.COMPLETED ? GREEN : localStatus.state == LocalManifestProgress.State.FAILED ? 0xFFDF6868 : AMBER;
    rect(left + 12, y, right - 12, y + localHeight, 0xFF000000 | color); rect(left + 13, y + 1, right - 13, y + localHeight - 1, 0xFF142018);
    if (!localStatus.expanded()) { text(localStatus.title, left + 20, y + 7, GREEN); return; }
    largeLocalTitle(left + 20, y + 7, color); 
    // The scaled title is taller than one text row, so the body starts below its scaled height.
    int line = y + 12 + (int)Math.ceil(9F * localTitleScale);
    for (String value : localLines) { text(value, left + 20, line, WHITE); line += 10; }
    if (localStatus.active()) {
      text(localStatus.counts, left + 20, line + 1, color); int barLeft = left + 20, barRight = right - 20, barY = line + 13;
      rect(barLeft, barY, barRight, barY + 5, 0xFF304235);
      // A determinate bar fills width × processed / total, computed in long so the product cannot
      // overflow int; 680 px at 30 of 120 fills 170 px. Otherwise a block a fifth of the width, at
      // least 8 px, slides one pixel every 12 ms and wraps around.
      if (localStatus.determinate()) rect(barLeft, barY, barLeft + (int)((long)(barRight - barLeft) * localStatus.processed / localStatus.total), barY + 5, 0xFF000000 | color);
      else { int block = Math.max(8, (barRight - barLeft) / 5); int offset = (int)((System.nanoTime() / 12_000_000L) % Math.max(1, barRight - barLeft - block)); rect(barLeft + offset, barY, barLeft + offset + block, barY + 5, 0xFF000000 | color); }
    }
  }

  /**
   * The matrix push and pop keep the translate and scale from affecting anything drawn afterwards.
   */
  private void largeLocalTitle(int x, int y, int color) {
    GL11.glPushMatrix(); GL11.glTranslatef(x, y, 0F); GL11.glScalef(localTitleScale, localTitleScale, 1F); func_73731_b(field_146289_q, localStatus.title, 0, 0, color); GL11.glPopMatrix();
  }

  private int textWidth(String value) { return field_146289_q.func_78256_a(value); }
  private void text(String value, int x, int y, int color) { func_73731_b(field_146289_q, value, x, y, color); }
  private void rect(int x1, int y1, int x2, int y2, int color) { func_73734_a(x1, y1, x2, y2, color); }
  /**
   * Greedy wrapping: it shortens the line until it fits, keeping at least one character so the
   * loop always advances, then backs up to the last space at or before that point if it is not at
   * index 0. The rest is trimmed, so "alpha beta" with room for "alpha be" yields "alpha" and
   * "beta".
   */
  private void wrap(String value, int width, List<String> target) {
    while (!value.isEmpty()) {
      int end = value.length(); while (end > 1 && textWidth(value.substring(0, end)) > width) end--;
      if (end < value.length()) { int split = value.lastIndexOf(' ', end); if (split > 0) end = split; }
      target.add(value.substring(0, end)); value = value.substring(end).trim();
    }
  }

  private void panel(int x1,int y1,int x2,int y2,int fill,int border) { func_73734_a(x1,y1,x2,y2,border); func_73734_a(x1+1,y1+1,x2-1,y2-1,fill); }
  private void line(int y) { func_73734_a(left+10,y,right-10,y+1,0xFF294B35); }
  private void status(String label, String value,int y){
    func_73731_b(field_146289_q,label,left+22,y,MUTED);
    int color=value.startsWith("[PASS]")?GREEN:value.startsWith("[WARN]")?AMBER:WHITE;
    func_73731_b(field_146289_q,value,left+175,y,color);
  }
  private void drawRight(String value,int right,int y,int color){ func_73731_b(field_146289_q,value,right-field_146289_q.func_78256_a(value),y,color); }
  private boolean valid(ModlistReport r){ return r!=null&&selected>=0&&selected<r.entries.size(); }
  /**
   * Anything other than 64 lowercase hex characters shows as "unknown"; a valid hash shows its
   * first 12 and last 8 characters.
   */
  private String compact(String v){ if (v==null||!v.matches("[0-9a-f]{64}")) return "unknown"; return v.length()<=24?v:v.substring(0,12)+"..."+v.substring(v.length()-8); }
  /**
   * Trims one character at a time until the text plus "..." fits, never going below three
   * characters, so a very narrow width can still overflow.
   */
  private String fit(String v,int pixels) {
    if (v==null) return "unknown";
    if (field_146289_q.func_78256_a(v)<=pixels) return v;
    while (v.length()>3&&field_146289_q.func_78256_a(v+"...")>pixels) v=v.substring(0,v.length()-1);
    return v+"...";
  }
  private String relativePath(){ return "config/bralelor/client-mod-hashes.txt"; }
  private boolean isSingleplayer(){ return field_146297_k != null && field_146297_k.func_71356_B(); }
}
