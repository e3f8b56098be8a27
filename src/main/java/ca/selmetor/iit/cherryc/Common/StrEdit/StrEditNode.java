/*
 * Names an edit-lattice state by its (source, target) position and the index of the op that
 * reached it. equals and hashCode both use the position and the op, so the aligner's codebook
 * gives equal states the same code. toString prints the position, "_", then the op.
 */
package ca.selmetor.iit.cherryc.Common.StrEdit;

import ca.selmetor.iit.cherryc.Common.Collections.Point;

public class StrEditNode {
    Point position ;
    int prevOp ;

    public Point position() { return position ; }
    public int prevOp    () { return prevOp ; }

    public StrEditNode(int iSrc, int iTgt, int iPrevOp ) {
    	position = new Point( iSrc, iTgt );
    	prevOp   = iPrevOp;
    }
    
    @Override
    public String toString() {
    	return position.toString() + "_" + prevOp;
    }
    
    @Override
    public boolean equals(Object other) {
        if(other instanceof StrEditNode) {
        	StrEditNode oNode = (StrEditNode)other;
            if(prevOp != oNode.prevOp) return false;            
            if ( !position.equals( oNode.position ) ) return false ;            
            return true;
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        return position.hashCode() * 17 + prevOp;
    }


}
