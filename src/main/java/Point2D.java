// Simple 2D Point class
// Directions: 0 N, 1 NE, 2 E, 3 SE, 4 S, 5 SW, 6 W, 7 NW, -1 nowhere

class Point2D 
{
    // public x and y
    public short x, y;
    
    // Ctor for an unset point
    Point2D()
    {
        x = -1;
        y = -1;
    }
    
    // Ctor that takes coordinates
    Point2D( int x1, int y1 ) 
    {
        x = (short)x1;
        y = (short)y1;
    }
    
    // Copy ctor
    Point2D( Point2D p )
    {
        // copy constructor
        x = p.x;
        y = p.y;
    }
    
    // Simple distance from a point method
    final int distanceTo( int x1, int y1 ) 
    {
        return ( Math.abs( x - x1 ) + Math.abs( y - y1 ) );
    }
    
    // Are two points pointing to the same place?
    final boolean isSamePosition( Point2D p ) 
    {
        if( x == p.x && y == p.y )
            return true;
        
        return false;
    }
    
    // Set a positon
    final void setPosition( int x1, int y1 ) 
    {
        x = (short)x1;
        y = (short)y1;
    }
    
    // Set from another point
    final void setFrom( Point2D p )
    {
        x = p.x;
        y = p.y;
    }
    
    public final String toString()
    {
        return new String( x + "," + y );
    }
    
    static final byte opposite( byte direction ) 
    {
        switch( direction )
        {
            case 0: // N
                return 4;
            case 1: // NE
                return 5;
            case 2: // E
                return 6;
            case 3: // SE
                return 7;
            case 4: // S
                return 0;
            case 5: // SW
                return 1;
            case 6: // W
                return 2;
            case 7: // NW
                return 3;
        }
        
        return -1;
    }
    
    final void move( byte direction, short amount )
    {
        switch( direction ) 
        {
            case 0: // N
                y -= amount;
                break;
            case 7: // NW
                x -= amount;
                y -= amount;
                break;
            case 6: // W
                x -= amount;
                break;
            case 5: // SW
                x -= amount;
                y += amount;
                break;
            case 4: // S
                y += amount;
                break;
            case 3: // SE
                x += amount;
                y += amount;
                break;
            case 2: // E
                x += amount;
                break;
            case 1: // NE
                x += amount;
                y -= amount;
                break;
            
        }
    }
    
    static final byte directionTo( Point2D in, Point2D p )
    {
        if( p.isSamePosition( in ) )
            return -1;
        
        if( p.x < in.x && p.y < in.y ) 
        {
            // NW
            return 7;
        }
        if( p.x > in.x && p.y < in.y ) 
        {
            // NE
            return 1;
        }
        if( p.x < in.x && p.y > in.y )
        {
            // SW
            return 5;
        }
        if( p.x > in.x && p.y > in.y ) 
        {
            // SE - note - COULD BE W if wrapping is done!
            return 3;            
        }        
        if( p.x == in.x && p.y < in.y ) 
        {
            // N
            return 0;
        }
        if( p.x == in.x && p.y > in.y ) 
        {
            // S
            return 4;
        }
        if( p.x > in.x && p.y == in.y ) 
        {
            // E
            return 2;
        }
        if( p.x < in.x && p.y == in.y ) 
        {
            // W
            return 6;
        }
        
        // This shouldn't happen!
        return -1;
    }
    
    static final byte verticalDirectionBetween( Point2D in, Point2D p ) 
    {
        if( p.y < in.y )
            return 0;
        else if( p.y > in.y )
            return 4;
        
        return -1;        
    }
    
    static final byte verticalDirection( short in, short p )
    {
        if( p < in )
            return 0;
        else if( p > in )
            return 4;
        
        return -1;        
    }    
    
    static final byte horizontalDirectionBetween( Point2D in, Point2D p ) 
    {
        if( p.x > in.x )
            return 2;
        else if( p.x < in.x )
            return 6;
        
        return -1;
    }

    static final byte horizontalDirection( short in, short p )
    {
        if( p > in )
            return 2;
        else if( p < in )
            return 6;
        
        return -1;
    }

    static final byte directionBetweenCoords( int in_x, int in_y, int p_x, int p_y )
    {
        if( p_x < in_x && p_y < in_y ) 
        {
            // NW
            return 7;
        }
        if( p_x > in_x && p_y < in_y ) 
        {
            // NE
            return 1;
        }
        if( p_x < in_x && p_y > in_y )
        {
            // SW
            return 5;
        }
        if( p_x > in_x && p_y > in_y ) 
        {
            // SE - note - COULD BE W if wrapping is done!
            return 3;            
        }        
        if( p_x == in_x && p_y < in_y ) 
        {
            // N
            return 0;
        }
        if( p_x == in_x && p_y > in_y ) 
        {
            // S
            return 4;
        }
        if( p_x > in_x && p_y == in_y ) 
        {
            // E
            return 2;
        }
        if( p_x < in_x && p_y == in_y ) 
        {
            // W
            return 6;
        }
        
        // same position
        return -1;
    }
    
}
