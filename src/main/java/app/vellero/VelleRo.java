/*
 * A four-way policy whose int values equal its declaration order, so fromValue maps 0 to 3 by
 * index and rejects any other value.
 */
package app.vellero;

/**
 * Pin 입력 정책.
 */
public enum VelleRo {
	DEFAULT(0),
	NEVER(1),
	ONCE(2),
	ALWAYS(3);
	
	public final int value;
	
	VelleRo(int value) {
		this.value = value;
	}

    public static VelleRo fromValue(int value){
        if(value < VelleRo.values().length && value >= 0) {
            return VelleRo.values()[value];
        }else{
            throw new IllegalArgumentException("Not a valid VelleRo :"+ value);
        }
    }
}
