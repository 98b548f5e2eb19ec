/*
 * Fixed sample data for the simulated radio: a chat thread, the same thread while our message is
 * mid-transmission, the channel list, heard stations, map stations, mail folders and raw frames.
 * Every list is private and top-level, so only code in this file can read it. The sets are kept
 * consistent with each other by hand. Callsigns, times and signal numbers in one list reappear in
 * the others, so editing one entry usually means editing its echoes too.
 */
package com.mellazo.app.radio

/**
 * Lines run in id order with rising times, and Day and Note rows carry a null time and sender. The
 * fifth argument is true only on XX0GGG's rows. Those are also the only rows with a Mark and
 * hopLimit instead of via and snr. Row 6 is the only multi-piece line (pieces = 3) and has a
 * negative snr of -4.
 */
private val sampleLines = listOf(
    Line(1, null, null, "Saturday 21 Nov", false, LineKind.Day),
    Line(2, "22:41", "XX0AAA", "Pi gateway in Frome is up if anyone wants to test mail ✉️", false, via = Via.Radio, snr = 10),
    Line(3, "22:48", "XX0BBB", "cq cq from Bath, anyone about on 433.625? ☀️", false, via = Via.Radio, snr = 11),
    Line(4, "22:49", "XX0AAA", "Evening XX0BBB! Strong in Frome, 5/9 👍", false, via = Via.Radio, snr = 9),
    Line(5, "22:51", "XX0GGG", "Hi both, XX0GGG here. Phone station now live 📱", true, mark = Mark.Delivered, hopLimit = 1),
    Line(6, "22:52", "XX0BBB", "Net notes for Sunday: we meet on " +
        "433.625 NFM at 10:00, low power only, handhelds rest between blocks. " +
        "XX0GGG, can you run net control from Frome? I will relay from Bath if the ridge gets in the way.", false, via = Via.Radio, snr = -4, pieces = 3),
    Line(7, "22:54", "XX0AAA", "👍👍", false, via = Via.Radio, snr = -7),
    Line(8, "22:55", "XX0GGG", "Net control is fine, see you at 10:00. 73", true, mark = Mark.Delivered, hopLimit = 1),
    Line(9, null, null, "XX0CCC joined #bulletin", false, LineKind.Note),
)

// The same conversation while our own long message is still going out on air.
private val sampleLinesOnAir = listOf(
    Line(1, null, null, "Saturday 21 Nov", false, LineKind.Day),
    Line(4, "22:49", "XX0AAA", "Evening XX0BBB! Strong in Frome, 5/9 👍", false, via = Via.Radio, snr = 9),
    Line(5, "22:51", "XX0GGG", "Hi both, XX0GGG here. Phone station now live 📱", true, mark = Mark.Delivered, hopLimit = 1),
    Line(6, "22:52", "XX0BBB", "Net notes for Sunday: we meet on " +
        "433.625 NFM at 10:00, low power only.", false, via = Via.Radio, snr = -4),
    Line(31, "23:30", "XX0GGG", "Net control is fine. I will set up in Frome by " +
        "09:30, bring a flask and the Pi gateway so mail works too. " +
        "If the ridge blocks Bath, XX0BBB relays. Please check IN " +
        "levels before TX and keep to NARROW, low power indoors. " +
        "73 and see you then ☕", true, mark = Mark.Sent,
        hopLimit = 1, pieces = 3, level = 2),
    Line(32, null, null, "Rest 6 s between blocks (handheld duty)", false, LineKind.Rest),
    Line(33, "23:31", "XX0GGG", "Also testing the phone mail screen tonight 📧", true, mark = Mark.Queued),
)

/**
 * Each direct channel's preview and time copy the last line from that station. XX0BBB shows row 6
 * cut off with an ellipsis at 22:52, and XX0AAA shows row 7 at 22:54. Only XX0BBB passes the extra
 * trailing value 1.
 */
private val sampleChannels = listOf(
    Channel("#bulletin", ChannelKind.Room, "everyone · radio + hub", "22:55"),
    Channel("#frome-bath-net", ChannelKind.Closed, "closed room · 3 members · [all] receipts", "22:31"),
    Channel("XX0BBB", ChannelKind.Direct, "Net notes for Sunday: we meet on…", "22:52", 1),
    Channel("XX0AAA", ChannelKind.Direct, "👍👍", "22:54"),
)

/**
 * Each number matches that callsign's sixth MapStation argument below (11, 9, 2, 6). XX0BBB and
 * XX0AAA also match their snr on chat rows 3 and 4.
 */
private val sampleHeard = listOf(
    Heard("XX0BBB", 11), Heard("XX0AAA", 9),
    Heard("XX0CCC", 2), Heard("XX0DDD", 6),
)

/**
 * Coordinates are decimal latitude and longitude. The two Internet-mode stations have a null
 * number. The trailing flag is true only for the three stations whose number is 6 or higher.
 */
private val sampleStations = listOf(
    MapStation("XX0BBB", 51.3811, -2.3590, Mode.RadioPlus, "Bath", "22:52", 11, true),
    MapStation("XX0AAA", 51.2290, -2.3050, Mode.InternetRadio, "Frome (gateway)", "22:54", 9, true),
    MapStation("XX0DDD", 51.3190, -2.2080, Mode.RadioPlus, "Trowbridge", "22:47", 6, true),
    MapStation("XX0CCC", 51.2050, -2.1800, Mode.Radio, "Warminster", "22:31", 2, false),
    MapStation("XX0EEE", 51.4545, -2.5879, Mode.Internet, "Bristol", "22:58", null, false),
    MapStation("XX0FFF", 51.0688, -1.7945, Mode.Internet, "Salisbury", "21:40", null, false),
)

/**
 * Every Sent mail sets delivered = true, and only the first three Inbox mails pass the trailing
 * true. qa-32k.bin at 32.0 KB appears both as the Sent test and as the Inbox reply. journey pairs
 * a time with a step, in order from Written to Delivered. Mail 3's display time holds a newline,
 * unlike the others.
 */
private val sampleMails = listOf(
    // Not yet fetched: only the size is known.
    Mail(1, Folder.Inbox, "ann@example.com",
        "Photos from the Bath walk", null, "", null, true, remote = true,
        bodySize = "18.2 KB"),
    Mail(2, Folder.Inbox, "wcr-qa@mail.testdesk.example", "Re: phone attachment test",
        "Arrived intact, checksum matches. 73", "23:12", "Today 23:12", true,
        attachment = Attachment("qa-32k.bin", "32.0 KB")),
    Mail(3, Folder.Inbox, "XX0BBB@mail.hub.example", "Net notes for Sunday",
        "Hi Sam,\n\nNotes for " +
            "the Sunday net:\n\n1. 433.625 NFM, vhf-fast, 10:00\n2. Low power, handhelds rest 6 s " +
            "between blocks\n3. You run net control from Frome, I relay from Bath if the ridge gets " +
            "in the way ⛰️\n\nPlan attached. Good luck with the phone app! 73\nXX0BBB", "22:40",
        "Today\n22:40", true,
        attachment = Attachment("net-plan.txt", "1.2 KB")),
    Mail(4, Folder.Inbox, "XX0AAA@mail.hub.example", "Re: aerial height at Frome",
        "Six metres on the mast should clear the ridge.", "Fri"),
    Mail(5, Folder.Inbox, "ann@example.com", "Hello from the hill",
        "Lovely day for it.", "Thu", attachment = Attachment("hill.jpg", "12.4 KB")),
    Mail(6, Folder.Inbox, "newsletter@rsgb.example", "Your callsign renewal reminder",
        "Your licence is due for revalidation.", "14 Nov"),
    Mail(7, Folder.Sent, "wcr-qa@mail.testdesk.example", "Phone attachment test",
        "Sending qa-32k.bin from the phone " +
            "over vhf-fast. Please confirm it arrives intact. 73 de XX0GGG",
        "23:04", "Today 23:04",
        attachment = Attachment("qa-32k.bin", "32.0 KB"),
        delivered = true,
        journey = listOf("23:04" to "Written", "23:05" to "On air",
            "23:07" to "At gateway XX0GGG", "23:07" to "Sent on", "23:08" to "Delivered")),
    Mail(8, Folder.Sent, "XX0BBB@mail.hub.example", "Re: Net notes for Sunday", "Count me in. 73", "22:45", "Today 22:45", delivered = true),
    Mail(9, Folder.Sent, "ann@example.com", "Walk photos?", "Did you get any good ones?", "Fri", "Fri 18:02", delivered = true),
)

/**
 * Frames run newest first. The one frame with ours = true has a null number and the state "sent".
 * Received frames carry a number and either "rf" or "internet".
 */
private val sampleFrames = listOf(
    Frame("23:31:08", FrameKind.Bulletin, "XX0GGG → #bulletin", null, "sent", "Also testing the phone mail screen tonight 📧", ours = true),
    Frame("23:30:41", FrameKind.Receipt, "XX0AAA → XX0GGG", 10, "rf"),
    Frame("23:24:55", FrameKind.Mail, "XX0GGG → XX0GGG", 8, "rf", "chunk 3/3 · wcr-qa@mail.testdesk.example"),
    Frame("23:22:03", FrameKind.Direct, "XX0BBB → XX0GGG", 11, "rf", "Heard the 3 pieces fine 👍"),
    Frame("23:19:47", FrameKind.Bulletin, "XX0CCC → #bulletin", 2, "internet", "See you all Sunday"),
)
