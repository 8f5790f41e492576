/*
 * Converts the meetings scheduled for one endpoint into a Bookings tree that JAXB can write out as
 * XML. Each meeting becomes one Booking that starts from Booking.newDefaultInstance. The factory
 * then overwrites its ID, title, organizer, UTC start and end times, and adds at most one video
 * call whose dial string comes from DialStringGenerator. One protocol choice per endpoint picks
 * both the call protocol and the bridge address, so the two stay consistent.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings;

import java.math.BigInteger;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model.Booking;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model.Bookings;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model.Call;

/**
 * Registered as a bean only when the "default" Spring profile is active.
 */
@Profile("default")
@Component
public class BookingsFactory {

    @Autowired
    private DialStringGenerator dialStringGenerator;

    private static final Logger LOGGER = LoggerFactory.getLogger(BookingsFactory.class);

    /**
     * Returns the bookings in the same order as meetingsForEndpoint, and an empty list gives an
     * empty Bookings. startBufferDurationSeconds replaces the default start buffer in Time, while
     * the end buffer keeps its default.
     */
    public Bookings convertMeetingsToBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetingsForEndpoint,
                                              int startBufferDurationSeconds) {
        Bookings bookings = new Bookings();

        for (Meeting meeting : meetingsForEndpoint) {
            LOGGER.debug("Converting meeting " + meeting);

            Booking booking = Booking.newDefaultInstance();

            if (meeting.getMeetingVisibility() == MeetingVisibility.PRIVATE) {
                // Clearing the title changes the caller's Meeting object and makes the title fall
                // back to "Private Meeting" below.
                meeting.setTitle(null);
            }

            if (meeting.getInstanceId() != null) {
                try {
                    // Generate consistent int-safe value from the hex instance ID
                    BigInteger meetingInstance = new BigInteger(meeting.getInstanceId(), 16);

                    // Maps the hex ID into 1..2147483646. For example, "ff" is 255, 255 mod
                    // 2147483646 is 255, and adding one gives "256". The same instance ID always
                    // yields the same booking ID.
                    BigInteger modulus = meetingInstance.mod(BigInteger.valueOf(Integer.MAX_VALUE - 1));

                    modulus = modulus.add(BigInteger.ONE); // need > 0 and definitely less than Integer.MAX_VALUE

                    booking.setId(modulus.toString());

                    LOGGER.debug("{} -> {}", meeting.getInstanceId(), booking.getId());
                } catch (NumberFormatException e) {
                    // When the ID cannot be parsed, the counter-based ID from newDefaultInstance
                    // stays in place.
                    LOGGER.error("Exception converting meeting ID {}", meeting.getInstanceId(), e);
                }
            }

            booking.setTitle(meeting.getTitle() != null ? meeting.getTitle() : "Private Meeting");

            booking.getOrganizer().setFirstName(meeting.getOrganizer());

            // Times are printed in UTC to the second, whatever zone the meeting carries.
            booking.getTime().setStartTime(ISODateTimeFormat.dateTimeNoMillis().print(
                    meeting.getStartTime().withZone(DateTimeZone.UTC)));
            booking.getTime().setStartTimeBuffer(startBufferDurationSeconds);
            booking.getTime().setEndTime(ISODateTimeFormat.dateTimeNoMillis().print(
                    meeting.getEndTime().withZone(DateTimeZone.UTC)));

            // A meeting without a meeting ID gets no call entry, so its Calls list stays empty.
            if (meeting.getMeetingId() != null) {
                Call call = new Call();
                call.setCallRate(2048);

                // The argument order matches generateDialString, so the protocol written here
                // agrees with the bridge address used in the dial string.
                call.setProtocol(SignalingProtocol.getForEndpoint(endpoint, "SIP", "H323", "SIP"));
                call.setCallType("Video");
                call.setNumber(generateDialString(endpoint, dialStyle, meeting));
                booking.getDialInfo().getCall().add(call);
            }

            bookings.getBooking().add(booking);
        }

        return bookings;
    }

    /**
     * Picks the cluster's SIP or H.323 address with the same protocol selector as the call. It
     * then builds the dial string from that address plus the meeting ID, passcode, dial style and
     * the endpoint's address style.
     */
    private String generateDialString(Endpoint endpoint, DialStyle dialStyle, Meeting meeting) {
        // FIXME Hardcoded to SIP or H323
        String bridgeAddress = SignalingProtocol.getForEndpoint(endpoint,
                meeting.getCluster().getSipAddress(), meeting.getCluster().getH323Address(), meeting.getCluster().getSipAddress());

        return dialStringGenerator.getDialString(bridgeAddress,
                meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
    }

}
