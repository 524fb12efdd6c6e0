package ai.garmerix.guardian.verifiedcall

/**
 * Updater that sets only myUsername; copy keeps every other Snapshot field.
 */
internal class ChosenSnapshotUpdate(private val chosen: String) :
    (VerifiedCallRepository.Snapshot) -> VerifiedCallRepository.Snapshot {
    override fun invoke(it: VerifiedCallRepository.Snapshot): VerifiedCallRepository.Snapshot =
        it.copy(myUsername = chosen)
}
