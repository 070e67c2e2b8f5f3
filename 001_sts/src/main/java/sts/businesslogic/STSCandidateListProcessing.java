package sts.businesslogic;

import java.util.StringTokenizer;
import java.util.Vector;

import sts.common.STSAid;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;

/**
 * <code>STSCandidateListProcessing</code> is the basic implementation
 * of candidate list processing.<P>
 * 
 * This implementation works on the <code>.removeIfAidPresent</code> parameter
 * of an AID, which should look like something like
 * <code>
 * .removeIfAidPresent=A0000000031010,A00000000420,A10000000510
 * .removeIfAidPresent=P_A000000003,A10000000401
 * .removeIfAidPresent=A0000000032010,A0000000031010:A0000000041010
 * </code>
 * 
 * .removeIfAidPresent is a comma delimited list of AIDs. If any of these AIDs
 * is present in the candidate list, the AID owning the list is removed from
 * the candidate list.
 * 
 * An entry starting with <code>P_</code> matches every AID in the candidate list
 * that starts with the rest of the entry.
 * 
 * An entry can be restricted with the following syntax
 * <code>&lt;AID string&gt;:&lt;AID to match&gt;</code>;
 * such a rule is only applied when the AID owning the list has the given AID string.
 * 
 */
public class STSCandidateListProcessing implements STSEMVConstants,
        STSConstants {

    /*
     * Constant declarations ============
     */
    private static final String version = "STS Candidate List Processing 1.00 03/08/2004";
    private STSEMVTerminal terminal;

    // /////////////////////////////////////////////////////////////////////////
    // Constructor
    /**
     * Constructor of STSCandidateListProcessing.
     *  
     */
    public STSCandidateListProcessing() {
    }

    /**
     * Parent object setter
     * 
     * @param terminal
     *            STSEMVTerminal object, the parent terminal of this business
     *            logic class
     */
    public void setParent(STSEMVTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Remove AIDs whose "removeIfAidPresent" list matches an AID of
     * the candidate list
     * @param candidateList Vector containing the candidate list returned by the card
     * @throws STSBusinessLogicException
     */
    public void doRemoveIfAidPresent(Vector candidateList)
            throws STSBusinessLogicException {

        if (terminal == null) {
            throw new STSBusinessLogicException(
                    "Candidate List Processing not initiated");
        }
        // The list is edited in place, and order matters. An AID removed earlier no longer counts
        // as present for later entries.
        for (int i = 0; i < candidateList.size(); i++) {
            STSAid currentAid = (STSAid) candidateList.elementAt(i);

            // If a match is found, then remove from the candidate list
            if (isRemoveListAidInCandList(currentAid, currentAid
                    .getRemoveIfAidPresent(), candidateList)) {
                terminal.logging.log(this, 0,
                        2, "Removing "
                                + currentAid.getAidString()
                                + " from candidatelist");
                // After a removal the index is decremented, so the element that shifted into slot
                // i is not skipped.
                candidateList.removeElement(currentAid);
                i--;
            }
        }
    }

    /** See whether an AID of the list of AIDs to remove if present
     * is present in the candidatelist
     * @param currentAid STSAid holding the current AID
     * @param removeList String holding the list of AIDs specified in removeIfAidPresent 
     * @param candidateList Vector containing the candidatelist returned by the card
     * @return boolean, true if an AID of the remove list is indeed in the candidatelist
     */
    private boolean isRemoveListAidInCandList(STSAid currentAid,
            String removeList, Vector candidateList) {
        // A null or empty remove list yields no tokens, and the AID is kept.
        StringTokenizer st = new StringTokenizer(removeList, ",");
        while (st.hasMoreTokens()) {
            String match = st.nextToken().trim();
            for (int i = 0; i < candidateList.size(); i++) {
                STSAid temp = (STSAid) candidateList.elementAt(i);

                // If rule for specific AID in parent application is specified, 
                // then skip match unless currentAid matches.
                // Continue onto next rule in that case.
                int indexOfColon = match.indexOf(':');
                String currentMatch = "";
                if (indexOfColon != -1) {
                    currentMatch = match.substring(0, indexOfColon);
                    match = match.substring(indexOfColon + 1, match.length());
                    if (!currentAid.getAidString().equals(currentMatch))
                        break;
                    terminal.logging.log(this, 0,
                            2, "Applying rule "
                                    + currentMatch + ":" + match);
                }
                // The P_ prefix is case-insensitive, but the AID comparison is exact and
                // case-sensitive. An owner whose own AID matches its rule is removed as well,
                // because the candidate list includes it.
                if (match.startsWith("P_") || match.startsWith("p_")) {
                    String prefix = match.substring(2, match.length());
                    if (temp.getAidString().startsWith(prefix)) {
                        terminal.logging.log(this, 0,
                                2, "Matched "
                                        + currentAid.getAidString()
                                        + " as it starts with "
                                        + temp.getAidString()
                                        + " which is in list .removeIfAidPresent="
                                        + removeList);
                        return true;
                    }
                } else if (temp.getAidString().equals(match)) {
                    terminal.logging.log(this, 0,
                            2, "Matched "
                                    + currentAid.getAidString()
                                    + " with "
                                    + temp.getAidString()
                                    + " which is in list .removeIfAidPresent="
                                    + removeList);
                    return true;
                }

            }
        }
        return false;
    }
}
