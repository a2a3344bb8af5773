/*
 * Offers the player's video tracks in a single-choice dialog. On a pick, it overrides the player's
 * video track selection with that track and closes. createForPlayer must be used to build it,
 * because it sets the player and the dismiss listener that onCreateDialog and onDismiss read.
 * willHaveContent tells beforehand whether any video group exists, so an empty list can be
 * avoided.
 */
package com.norridor.back;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.ui.DefaultTrackNameProvider;

import java.util.ArrayList;

/** Lists the player's video tracks (quality); the chosen one is applied to the player. */
public class TrackSelectionDialog extends DialogFragment {

    /**
     * Set only through createForPlayer; nothing restores it from saved state.
     */
    private Player player;
    private DialogInterface.OnDismissListener onDismissListener;

    public static boolean willHaveContent(Player player) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO) {
                return true;
            }
        }
        return false;
    }

    public static TrackSelectionDialog createForPlayer(Player player, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog trackSelectionDialog = new TrackSelectionDialog();
        trackSelectionDialog.player = player;
        trackSelectionDialog.onDismissListener = onDismissListener;
        return trackSelectionDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DefaultTrackNameProvider trackNameProvider = new DefaultTrackNameProvider(getResources());
        ArrayList<String> names = new ArrayList<>();
        ArrayList<TrackSelectionOverride> overrides = new ArrayList<>();
        // -1 checks no item, and it stays -1 when none of the listed tracks is currently selected.
        int checked = -1;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) {
                    // names.size() before the add is the index this track is about to get, counted
                    // across all video groups. For example, with groups of 3 and 2 tracks, the
                    // first track of the second group gets index 3.
                    checked = names.size();
                }
                names.add(trackNameProvider.getTrackName(group.getTrackFormat(i)));
                // overrides grows in step with names, so the dialog's which index picks the
                // override for the name that was shown.
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle("Quality")
                .setSingleChoiceItems(names.toArray(new String[0]), checked, (dialog, which) -> {
                    // setOverrideForType replaces any earlier override for the video type, so only
                    // the latest pick applies. Selections for other track types are left
                    // unchanged.
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .setOverrideForType(overrides.get(which)).build());
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwarded after the base handling, so the caller hears of every close, whether by a pick
        // or by a cancel.
        onDismissListener.onDismiss(dialog);
    }
}
